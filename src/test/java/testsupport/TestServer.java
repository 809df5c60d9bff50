package testsupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.lanvebex.platform.restServices.Launcher;

import matrix.db.Context;
import matrix.db.Database;

/**
 * The kernel stand-in with the seed loaded once for the whole test run, and the server started on a
 * free port as the launcher starts it; tests add their own data through the kernel API.
 */
public final class TestServer {

	private static Server server;

	private TestServer() {
	}

	public static synchronized Context context() throws Exception {
		if (server == null) {
			Database.load(Path.of("stubs/seed-data.txt"));
			server = Launcher.start(0);
		}
		return new Context("admin_platform");
	}

	/** A new user whose person holds the configuration role (Reader, Author, Leader); answers the user name. */
	public static String person(String role) throws Exception {
		String user = role + "-" + java.util.UUID.randomUUID();
		matrix.db.BusinessObject person = new matrix.db.BusinessObject("Person", user, "-", "vplm");
		person.create(context(), "Person");
		person.setAttributeValue(context(), "Configuration Role", role);
		return user;
	}

	/** POSTs a JSON body to the path under the server and answers "status body". */
	public static String post(String path, String json) throws Exception {
		context();
		HttpRequest request = HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return send(request);
	}

	/** Same, signed in as the given user (HTTP Basic, as the REST host stand-in reads it). */
	public static String post(String path, String json, String user) throws Exception {
		context();
		String credentials = java.util.Base64.getEncoder().encodeToString((user + ":").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
				.header("Authorization", "Basic " + credentials).POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return send(request);
	}

	public static String get(String path) throws Exception {
		context();
		return send(HttpRequest.newBuilder(uri(path)).GET().build());
	}

	private static URI uri(String path) {
		return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
	}

	private static String send(HttpRequest request) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.body();
	}
}
