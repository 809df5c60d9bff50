// Stand-in for the platform's REST runtime: the base of a REST resource, which hands out a kernel
// Context for the calling user. Sign-in is not rebuilt: the caller is the request's remote user, else
// the user named by an HTTP Basic Authorization header (the password is not checked), else the seed's
// default user. The change the user works under comes with the request in a "Change-Id" header.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import matrix.db.Context;

public class RestService
{
    static final String DEFAULT_USER = "admin_platform";

    public Context getAuthenticatedContext(HttpServletRequest request, boolean mustAuthenticate) throws Exception {
        String user = request.getRemoteUser();
        String authorization = request.getHeader("Authorization");
        if (user == null && authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()),
                    java.nio.charset.StandardCharsets.UTF_8);
            user = credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : credentials;
        }
        Context context = new Context(user == null ? DEFAULT_USER : user);
        // the change the user works under, which the code reads from the session as "Change Id"
        String changeId = request.getHeader("Change-Id");
        if (changeId != null && !changeId.isEmpty()) {
            context.setCustomData("Change Id", changeId);
        }
        return context;
    }
}
