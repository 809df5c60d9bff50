// Stand-in for the platform's database kernel (matrix.db): the MQL commands that the code sends (temp query bus,
// query connection, print bus/connection/type/policy/expression/system/transaction, add/modify/delete connection
// and bus, add/remove interface, modify path, list, notice, query flattablerow), with $1..$n arguments.
package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class MQLCommand {

    private String result = "";
    private String error = "";

    /** Runs a command; false (with getError) when it fails. */
    public boolean executeCommand(Context context, String command, String... args) {
        try {
            result = exec(context, command, args);
            error = "";
            return true;
        } catch (MatrixException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public static Reader runCommandStream(Context context, String command, String... args) throws MatrixException {
        return new StringReader(exec(context, command, args));
    }

    /**
     * The entry point: runs one MQL command whose $1..$n tokens are replaced by args (each argument stays one token,
     * spaces included) and returns its output (lines separated by "\n", no trailing newline).
     */
    public static String exec(Context context, String command, String... args) throws MatrixException {
        List<String> t = tokens(command, args == null ? new String[0] : args);
        if (t.isEmpty()) {
            throw new MatrixException("Empty MQL command");
        }
        String verb = t.get(0).toLowerCase();
        String what = t.size() > 1 ? t.get(1).toLowerCase() : "";
        switch (verb) {
            case "temp":
                if ("query".equals(what) && t.size() > 2 && t.get(2).toLowerCase().startsWith("bus")) {
                    return tempQueryBus(t.subList(3, t.size()));
                }
                break;
            case "query":
                if (what.startsWith("connection")) {
                    return queryConnection(t.subList(2, t.size()));
                }
                if ("flattablerow".equals(what)) {
                    return queryFlatTableRow(t.subList(2, t.size()));
                }
                break;
            case "print":
                return print(context, what, t.subList(2, t.size()));
            case "mod":
            case "modify":
                if ("expression".equals(what) || "page".equals(what)) {
                    return setAdminValue(context, what, t, false);
                }
                return modify(context, what, t.subList(2, t.size()));
            case "add":
                if (what.startsWith("connection")) {
                    return addConnection(context, t.subList(2, t.size()));
                }
                if ("expression".equals(what) || "page".equals(what)) {
                    return setAdminValue(context, what, t, true);
                }
                break;
            case "del":
            case "delete":
                if (what.startsWith("bus") || what.startsWith("connection")) {
                    // The object is looked up only by the id or physicalid that follows the
                    // keyword; the platform's "delete businessobject" also accepts a type, name
                    // and revision, which this stub would treat as an id and fail to find.
                    Database.Item it = Database.get(t.get(2));
                    Database.delete(context, it);
                    return "";
                }
                break;
            case "list":
                return list(what, t.size() > 2 ? t.get(2) : "*");
            case "notice":
                // a message for the user's console; the stand-in has no console
                return "";
            default:
                break;
        }
        // Any verb or form not matched above fails here with a MatrixException in this stub,
        // whereas the platform's kernel accepts the whole MQL language, so executeCommand returns
        // false for many commands the real kernel would run.
        throw new MatrixException("MQL command not supported by the kernel stand-in: " + command);
    }

    // ------------------------------------------------------------------ parsing

    private static List<String> tokens(String command, String[] args) throws MatrixException {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = command.length();
        while (i < n) {
            char c = command.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                int e = command.indexOf(c, i + 1);
                e = e < 0 ? n : e;
                out.add(command.substring(i + 1, e));
                i = e + 1;
                continue;
            }
            int start = i;
            while (i < n && !Character.isWhitespace(command.charAt(i))) {
                i++;
            }
            String tok = command.substring(start, i);
            if (tok.matches("\\$\\d+")) {
                int k = Integer.parseInt(tok.substring(1));
                if (k < 1 || k > args.length) {
                    throw new MatrixException("No argument for " + tok + " in '" + command + "'");
                }
                out.add(args[k - 1] == null ? "" : args[k - 1]);
            } else {
                out.add(tok);
            }
        }
        return out;
    }

    /** The select list and dump separator that end a command: select s1 s2 ... [dump [sep]]. */
    private static final class Output {
        final List<String> selects = new ArrayList<>();
        String dump;

        Output(List<String> t, int from) {
            int i = from;
            if (i < t.size() && "select".equalsIgnoreCase(t.get(i))) {
                i++;
                while (i < t.size() && !"dump".equalsIgnoreCase(t.get(i))) {
                    if (!t.get(i).isEmpty()) {
                        selects.add(t.get(i));
                    }
                    i++;
                }
            }
            if (i < t.size() && "dump".equalsIgnoreCase(t.get(i))) {
                dump = i + 1 < t.size() ? t.get(i + 1) : ",";
            }
        }

        /** One line: the leading fields, then every value of every select, joined by the separator. */
        String line(Database.Item it, List<String> leading) {
            if (dump != null) {
                List<String> fields = new ArrayList<>(leading);
                for (String s : selects) {
                    fields.addAll(Database.select(it, s));
                }
                return String.join(dump, fields);
            }
            StringBuilder sb = new StringBuilder(String.join(" ", leading));
            for (String s : selects) {
                for (String v : Database.select(it, s)) {
                    sb.append("\n    ").append(s).append(" = ").append(v);
                }
            }
            return sb.toString();
        }
    }

    private static int indexOf(List<String> t, String word) {
        for (int i = 0; i < t.size(); i++) {
            if (word.equalsIgnoreCase(t.get(i))) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ queries

    /** temp query bus TYPE NAME REV [where W] [select ...] [dump SEP]: one line per object, type name revision first. */
    private static String tempQueryBus(List<String> t) throws MatrixException {
        if (t.size() < 3) {
            throw new MatrixException("temp query bus needs a type, a name and a revision");
        }
        String type = t.get(0), name = t.get(1), rev = t.get(2);
        int i = 3;
        String where = null;
        if (i < t.size() && "where".equalsIgnoreCase(t.get(i))) {
            where = t.get(i + 1);
            i += 2;
        }
        Output out = new Output(t, i);
        List<String> lines = new ArrayList<>();
        for (Database.Item it : Database.all('B', type)) {
            if (Database.nameMatches(it.basics.get("name"), name) && Database.nameMatches(it.basics.get("revision"), rev)
                    && Database.where(it, where)) {
                List<String> leading = List.of(it.type(), it.basics.get("name"), it.basics.get("revision"));
                lines.add(out.line(it, leading));
            }
        }
        return String.join("\n", lines);
    }

    /** query connection [type T] [where W] [select ...] [dump SEP]: one line per connection, its type first. */
    private static String queryConnection(List<String> t) {
        int i = 0;
        String type = "*";
        String where = null;
        while (i < t.size() && !"select".equalsIgnoreCase(t.get(i)) && !"dump".equalsIgnoreCase(t.get(i))) {
            if ("type".equalsIgnoreCase(t.get(i))) {
                type = t.get(i + 1);
            } else if ("where".equalsIgnoreCase(t.get(i))) {
                where = t.get(i + 1);
            }
            i += 2;
        }
        Output out = new Output(t, i);
        List<String> lines = new ArrayList<>();
        for (Database.Item it : Database.all('R', type)) {
            if (Database.where(it, where)) {
                lines.add(out.line(it, List.of(it.type())));
            }
        }
        return String.join("\n", lines);
    }

    /**
     * query flattablerow TABLE view where column[C]=='v' select * json: the matching rows as a JSON array, each
     * {"flattablerow": its id (its rowuuid column, else TABLE.index), "selectdata": {"column[C]": value, ...}}.
     */
    private static String queryFlatTableRow(List<String> t) {
        String table = t.get(0);
        int w = indexOf(t, "where");
        String where = w >= 0 ? t.get(w + 1) : null;
        StringBuilder sb = new StringBuilder("[");
        synchronized (Database.LOCK) {
            List<Map<String, String>> rows = Database.tableRows(table);
            for (int index = 0; index < rows.size(); index++) {
                Map<String, String> row = rows.get(index);
                if (where != null && !Database.rowMatches(row, where)) {
                    continue;
                }
                String id = row.getOrDefault("rowuuid", table + "." + index);
                sb.append(sb.length() > 1 ? "," : "").append("{\"flattablerow\":").append(json(id)).append(",\"selectdata\":{");
                boolean first = true;
                for (Map.Entry<String, String> e : row.entrySet()) {
                    sb.append(first ? "" : ",").append(json("column[" + e.getKey() + "]")).append(":").append(json(e.getValue()));
                    first = false;
                }
                sb.append("}}");
            }
        }
        return sb.append("]").toString();
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ------------------------------------------------------------------ print

    private static String print(Context context, String what, List<String> t) throws MatrixException {
        if (what.startsWith("bus") || what.startsWith("connection")) {
            Database.Item it = Database.get(t.get(0));
            if (t.size() > 1) {
                return new Output(t, 1).line(it, List.of());
            }
            return describe(it);
        }
        if ("type".equals(what) || "policy".equals(what) || "interface".equals(what) || "relationship".equals(what)) {
            String kind = "policy".equals(what) ? Database.POLICY : "type".equals(what) ? Database.TYPE : what;
            Database.Admin a = Database.admin(kind, t.get(0));
            if (a == null) {
                throw new MatrixException(what + " '" + t.get(0) + "' does not exist");
            }
            Output out = new Output(t, 1);
            List<String> fields = new ArrayList<>();
            StringBuilder sb = new StringBuilder(what + " " + a.name);
            for (String s : out.selects) {
                for (String v : adminSelect(a, s)) {
                    fields.add(v);
                    sb.append("\n    ").append(s).append(" = ").append(v);
                }
            }
            return out.dump != null ? String.join(out.dump, fields) : sb.toString();
        }
        if ("expression".equals(what) || "page".equals(what)) {
            Database.Admin a = Database.admin(what, t.get(0));
            if (a == null) {
                throw new MatrixException(what + " '" + t.get(0) + "' does not exist");
            }
            Output out = new Output(t, 1);
            String field = "page".equals(what) ? "content" : "value";
            return out.dump != null ? a.defaultValue : what + " " + a.name + "\n    " + field + " = " + a.defaultValue;
        }
        if ("system".equals(what) && t.size() > 1 && "inivar".equalsIgnoreCase(t.get(0))) {
            Database.Admin a = Database.admin("inivar", t.get(1));
            if (a == null) {
                throw new MatrixException("inivar '" + t.get(1) + "' is not set");
            }
            return a.name + "=" + a.defaultValue;
        }
        if ("transaction".equals(what) && indexOf(t, "report") == 0) {
            if (!context.isTransactionActive()) {
                throw new MatrixException("No transaction is active");
            }
            Output out = new Output(t, 1);
            String kind = out.selects.isEmpty() ? "businessobject" : out.selects.get(0);
            String sep = out.dump == null ? " " : out.dump;
            List<String> lines = new ArrayList<>();
            for (Database.Item it : context.touchedItems()) {
                // the items created or changed in the transaction and still there (see Context.touchedItems)
                boolean wanted = ("relationship".equals(kind) ? it.kind == 'R' : it.kind == 'B') && !it.deleted;
                if (wanted) {
                    String event = context.wasCreated(it) ? "create" : "modify";
                    lines.add(event + sep + it.id + sep + it.type());
                }
            }
            return String.join("\n", lines);
        }
        throw new MatrixException("MQL print not supported by the kernel stand-in: print " + what);
    }

    private static List<String> adminSelect(Database.Admin a, String s) {
        List<String> v = new ArrayList<>();
        if (s.startsWith("kindof[")) {
            v.add(Database.bool(Database.isKindOf(a.kind, a.name, s.substring(7, s.lastIndexOf(']')))));
        } else if ("derivative".equals(s)) {
            synchronized (Database.LOCK) {
                for (Database.Admin o : Database.ADMINS.values()) {
                    if (o.kind.equals(a.kind) && !o.name.equals(a.name) && Database.isKindOf(a.kind, o.name, a.name)) {
                        v.add(o.name);
                    }
                }
            }
        } else if (("fromtype".equals(s) || "totype".equals(s)) && a.lists.containsKey(s)) {
            v.addAll(a.lists.get(s));
        } else if (Database.INTERFACE.equals(a.kind) && ("type".equals(s) || "relationship".equals(s))) {
            for (String t : a.lists.getOrDefault("appliesto", List.of())) {
                if (Database.admin("type".equals(s) ? Database.TYPE : Database.RELATIONSHIP, t) != null) {
                    v.add(t);
                }
            }
        } else if ("policy".equals(s) && Database.TYPE.equals(a.kind)) {
            synchronized (Database.LOCK) {
                for (Database.Admin o : Database.ADMINS.values()) {
                    if (Database.POLICY.equals(o.kind)) {
                        for (String t : o.lists.getOrDefault("type", List.of())) {
                            if (Database.isKindOf(Database.TYPE, a.name, t)) {
                                v.add(o.name);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (s.startsWith("property[")) {
            String name = s.substring(9, s.indexOf(']'));
            String value = a.properties.get(name);
            if (value != null) {
                v.add(s.endsWith(".value") ? value : name + " value " + value);
            }
        } else if ("majorsequence".equals(s) && a.properties.containsKey("majorsequence")) {
            // the policy's revision sequence, when the schema gives one
            v.add(a.properties.get("majorsequence"));
        } else if ("majorsequence".equals(s) || "states".equals(s) || "state".equals(s)) {
            v.add(String.join(",", a.states));
        } else if ("attribute".equals(s)) {
            v.addAll(a.attributes);
        } else if ("derived".equals(s) && a.parent != null) {
            v.add(a.parent);
        } else if ("name".equals(s)) {
            v.add(a.name);
        }
        return v;
    }

    private static String describe(Database.Item it) {
        StringBuilder sb = new StringBuilder();
        if (it.kind == 'B') {
            sb.append("business object  ").append(it.type()).append(" ").append(it.basics.get("name")).append(" ")
                    .append(it.basics.get("revision"));
        } else {
            sb.append("connection ").append(it.type());
        }
        sb.append("\n    id = ").append(it.id).append("\n    physicalid = ").append(it.physicalid);
        for (Map.Entry<String, String> e : it.basics.entrySet()) {
            sb.append("\n    ").append(e.getKey()).append(" = ").append(e.getValue());
        }
        if (it.kind == 'R') {
            sb.append("\n    from = ").append(it.fromEnd.physicalid).append("\n    to = ").append(it.toEnd.physicalid);
        }
        for (String i : it.interfaces) {
            sb.append("\n    interface = ").append(i);
        }
        for (Map.Entry<String, String> e : it.attributes.entrySet()) {
            sb.append("\n    attribute[").append(e.getKey()).append("] = ").append(e.getValue());
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ changes

    /** add|modify expression NAME value V, add|modify page NAME content C. */
    private static String setAdminValue(Context context, String what, List<String> t, boolean add) throws MatrixException {
        String name = t.get(2);
        int k = indexOf(t, "page".equals(what) ? "content" : "value");
        if (k < 0 || k + 1 >= t.size()) {
            throw new MatrixException(t.get(0) + " " + what + " " + name + ": no value given");
        }
        synchronized (Database.LOCK) {
            Database.Admin a = Database.admin(what, name);
            if (add == (a != null)) {
                throw new MatrixException(what + " '" + name + "' " + (add ? "already exists" : "does not exist"));
            }
            Database.Admin target = add ? Database.defineAdmin(what, name) : a;
            String old = target.defaultValue;
            target.defaultValue = t.get(k + 1);
            context.undo(() -> {
                if (add) {
                    Database.ADMINS.remove(what + ":" + name);
                } else {
                    target.defaultValue = old;
                }
            });
        }
        return "";
    }

    /** modify bus|connection ID clauses / modify path ID element N proxystamp V. */
    private static String modify(Context context, String what, List<String> t) throws MatrixException {
        Database.Item it = Database.get(t.get(0));
        if ("path".equals(what)) {
            int e = indexOf(t, "element");
            int p = indexOf(t, "proxystamp");
            int n = Integer.parseInt(t.get(e + 1));
            if (n >= it.elementStamps.size()) {
                throw new MatrixException("Path '" + t.get(0) + "' has no element " + n);
            }
            String[] stamp = it.elementStamps.get(n);
            String old = stamp[0];
            stamp[0] = t.get(p + 1);
            context.undo(() -> stamp[0] = old);
            return "";
        }
        applyClauses(context, it, t, 1, t.size());
        return "";
    }

    /** Applies add/remove interface, policy/name/revision/owner, reserve/unreserve and ATTRIBUTE VALUE clauses. */
    private static void applyClauses(Context context, Database.Item it, List<String> t, int from, int to)
            throws MatrixException {
        int i = from;
        while (i < to) {
            String w = t.get(i);
            String low = w.toLowerCase();
            if (("add".equals(low) || "remove".equals(low)) && i + 2 < to && "interface".equalsIgnoreCase(t.get(i + 1))) {
                if ("add".equals(low)) {
                    Database.addInterface(context, it, t.get(i + 2));
                } else {
                    Database.removeInterface(context, it, t.get(i + 2));
                }
                i += 3;
            } else if (it.kind == 'B' && ("policy".equals(low) || "name".equals(low) || "revision".equals(low)
                    || "owner".equals(low) || "current".equals(low) || "description".equals(low)) && i + 1 < to) {
                Database.setBasic(context, it, low, t.get(i + 1).trim());
                i += 2;
            } else if ("reserve".equals(low)) {
                String user = context.getUser();
                if (i + 2 < to && "user".equalsIgnoreCase(t.get(i + 1))) {
                    user = t.get(i + 2);
                    i += 2;
                }
                Database.setBasic(context, it, "reserved", "TRUE");
                Database.setBasic(context, it, "reservedby", user);
                i++;
            } else if ("unreserve".equals(low)) {
                Database.setBasic(context, it, "reserved", "FALSE");
                Database.setBasic(context, it, "reservedby", "");
                i++;
            } else if (i + 1 < to) {
                String name = w.startsWith("attribute[") && w.endsWith("]") ? w.substring(10, w.length() - 1) : w;
                Database.setAttribute(context, it, name, t.get(i + 1));
                i += 2;
            } else {
                throw new MatrixException("MQL modify: no value after '" + w + "'");
            }
        }
    }

    /** add connection TYPE [owner U] from|fromrel ID to|torel ID [ATTRIBUTE VALUE ...] [select ... dump SEP]. */
    private static String addConnection(Context context, List<String> t) throws MatrixException {
        String type = t.get(0);
        Database.Item from = null, to = null;
        String owner = null;
        int i = 1;
        while (i < t.size() && (from == null || to == null || "owner".equalsIgnoreCase(t.get(i)))) {
            String w = t.get(i).toLowerCase();
            Database.Item end = null;
            if ("owner".equals(w)) {
                owner = t.get(i + 1);
            } else if ("from".equals(w) || "fromrel".equals(w) || "to".equals(w) || "torel".equals(w)) {
                end = Database.get(t.get(i + 1));
                if ((w.endsWith("rel") ? 'R' : 'B') != end.kind) {
                    throw new MatrixException("'" + t.get(i + 1) + "' is not a " + (w.endsWith("rel") ? "connection" : "business object"));
                }
                if (w.startsWith("from")) {
                    from = end;
                } else {
                    to = end;
                }
            } else {
                throw new MatrixException("MQL add connection: unexpected '" + t.get(i) + "'");
            }
            i += 2;
        }
        int select = indexOf(t, "select");
        int end = select >= 0 ? select : indexOf(t, "dump") >= 0 ? indexOf(t, "dump") : t.size();
        Database.Item rel = Database.connect(context, type, from, to, null, null);
        if (owner != null) {
            Database.setBasic(context, rel, "owner", owner);
        }
        applyClauses(context, rel, t, i, end);
        return select >= 0 ? new Output(t, select).line(rel, List.of()) : "";
    }

    // ------------------------------------------------------------------ list

    private static String list(String what, String pattern) {
        String kind = "type".equals(what) ? Database.TYPE : what;
        List<String> names = new ArrayList<>();
        synchronized (Database.LOCK) {
            Map<String, Boolean> seen = new LinkedHashMap<>();
            for (Database.Admin a : Database.ADMINS.values()) {
                if (a.kind.equals(kind) && Database.nameMatches(a.name, pattern) && seen.put(a.name, true) == null) {
                    names.add(a.name);
                }
            }
        }
        return String.join("\n", names);
    }
}
