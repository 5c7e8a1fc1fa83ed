// Stand-in for the platform host that loads this plug-in: loads a data file, runs one command, prints what it did.
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.am.AcctBankScheduleService;
import host.msg.MessageService;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.IFormView;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Runs one command against a world built from a JSON data file and prints what the run did. main
 * loads the file, snapshots every table, and runs the command: an operation, a task, an upgrade,
 * or a reflective call. It then prints the result, the forms shown, the form messages, the
 * recorded schedule calls and the sent messages, and last the rows inserted, changed or deleted
 * between the two snapshots. A static block makes fastjson write data objects as their values and
 * read them back from "entity:id" strings, which the call argument conversion relies on. The scan
 * server is stopped in a finally block even when the command throws.
 */
public class Host {
    static {
        SerializeConfig.getGlobalInstance().put(DynamicObject.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(toJson(object)));
        ParserConfig.getGlobalInstance().putDeserializer(DynamicObject.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                String[] ref = parser.parseObject(String.class).split(":");
                return (T) BusinessDataServiceHelper.loadSingle(Long.valueOf(ref[1]), ref[0]);
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LITERAL_STRING;
            }
        });
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: host.Host DATA.json op ENTITY OPKEY ID[,ID...] [var=value ...]"
                    + " | task CLASS [param=value ...] | upgrade CLASS | call CLASS METHOD [JSON-ARGS]");
            System.exit(2);
        }
        load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField));
        Map<String, Map<String, Map<String, Object>>> before = snapshot();
        try {
            Object result = run(Arrays.copyOfRange(args, 1, args.length));
            System.out.println("result: " + JSON.toJSONString(toJson(result), SerializerFeature.WriteDateUseDateFormat));
            for (FormShowParameter form : FormView.SHOWN) {
                System.out.println("form shown: " + form.getFormId() + " " + form.getOpenStyle().getShowType() + " "
                        + JSON.toJSONString(form.getCustomParams()));
            }
            ThreadPools.drain();
        } finally {
            ScanServer.stop();
        }
        FormView.MESSAGES.forEach(message -> System.out.println("form " + message));
        for (Map<String, Object> call : AcctBankScheduleService.CALLS) {
            System.out.println("operation called: am_acctbank_schedule " + JSON.toJSONString(call));
        }
        for (Map<String, Object> message : MessageService.SENT) {
            System.out.println("message sent: " + JSON.toJSONString(message));
        }
        printChanges(before, snapshot());
    }

    /**
     * Loads the data: entity rows by entity number, rows of plain tables by table name (t_...), the user,
     * org, tenant and developer id under "context", the bank gateway's world under "bank", the installed
     * extension classes by extension point under "extensions".
     */
    public static void load(JSONObject data) {
        BankGateway.load(data.getJSONObject("bank"));
        PluginProxy.install(data.getJSONObject("extensions"));
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if ("bank".equals(key) || "extensions".equals(key)) {
                continue;
            } else if ("scan".equals(key)) {
                startScanServer((JSONObject) entry.getValue());
            } else if ("context".equals(key)) {
                RequestContext.set(((JSONObject) entry.getValue()).toJavaObject(RequestContext.class));
            } else if (key.toLowerCase().startsWith("t_")) {
                for (Object row : (JSONArray) entry.getValue()) {
                    insert(key, (JSONObject) row);
                }
            } else {
                List<DynamicObject> objects = new ArrayList<>();
                for (Object row : (JSONArray) entry.getValue()) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(key);
                    fill(obj, (JSONObject) row);
                    objects.add(obj);
                }
                SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            }
        }
    }

    private static void startScanServer(JSONObject scan) {
        try {
            System.out.println("scan system at " + ScanServer.start(scan));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> field : row.entrySet()) {
            DynamicProperty prop = type.getProperty(field.getKey());
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object item : (JSONArray) field.getValue()) {
                    if (item instanceof JSONObject) {
                        fill(rows.addNew(), (JSONObject) item);
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
    }

    private static void insert(String table, JSONObject row) {
        List<String> cols = new ArrayList<>(row.keySet());
        String marks = String.join(", ", java.util.Collections.nCopies(cols.size(), "?"));
        List<Object[]> values = new ArrayList<>();
        values.add(cols.stream().map(row::get).toArray());
        DB.executeBatch(DBRoute.basedata,
                "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks + ")", values);
    }

    /** Runs one command and returns what it returned. */
    public static Object run(String[] command) throws Exception {
        switch (command[0]) {
            case "op": {
                OperateOption option = OperateOption.create();
                for (String var : Arrays.copyOfRange(command, 4, command.length)) {
                    option.setVariableValue(var.substring(0, var.indexOf('=')), var.substring(var.indexOf('=') + 1));
                }
                Object[] ids = Arrays.stream(command[3].split(",")).map(Long::valueOf).toArray();
                return OperationServiceHelper.executeOperate(command[2], command[1], ids, option);
            }
            case "task": {
                AbstractTask task = (AbstractTask) Class.forName(command[1]).getDeclaredConstructor().newInstance();
                task.setTaskId(String.valueOf(DB.genGlobalLongId()));
                Map<String, Object> params = new LinkedHashMap<>();
                for (String param : Arrays.copyOfRange(command, 2, command.length)) {
                    String value = param.substring(param.indexOf('=') + 1);
                    params.put(param.substring(0, param.indexOf('=')), value.startsWith("[") ? JSON.parse(value) : value);
                }
                task.execute(RequestContext.get(), params);
                return "done";
            }
            case "upgrade":
                return ((IUpgradeService) Class.forName(command[1]).getDeclaredConstructor().newInstance())
                        .afterExecuteSqlWithResult("", "", "", "");
            case "call":
                return call(command[1], command[2], command.length > 3 ? JSON.parseArray(command[3]) : new JSONArray());
            default:
                throw new IllegalArgumentException("unknown command " + command[0]);
        }
    }

    /**
     * A public call another module makes: static, or on getInstance(), or on a new instance; of the forms with that name
     * and number of arguments, the first whose parameter types the arguments convert to.
     */
    private static Object call(String className, String methodName, JSONArray args) throws Exception {
        Class<?> cls = Class.forName(className);
        JSONException refused = null;
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getGenericParameterTypes()[i]);
                }
            } catch (JSONException e) {
                refused = e;
                continue;
            }
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                try {
                    target = cls.getMethod("getInstance").invoke(null);
                } catch (NoSuchMethodException e) {
                    target = cls.getDeclaredConstructor().newInstance();
                }
            }
            Object returned = method.invoke(target, values);
            for (Object value : values) {
                if (value instanceof OperationResult) {
                    System.out.println("result argument: " + JSON.toJSONString(toJson(value)));
                }
            }
            return returned;
        }
        if (refused != null) {
            throw refused;
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
    }

    /**
     * A JSON argument as the parameter type; "entity:id" loads an object (in beans too), [property, cp, value] is a
     * filter, [entity, operation, ids] the event after that operation ran on a list, a form view is the host's own, an
     * input stream is read from the file named, a database route is named by its key.
     */
    private static Object convert(Object arg, Type type) {
        if (type == IFormView.class) {
            return new FormView();
        }
        if (type == java.io.InputStream.class) {
            try {
                return new java.io.FileInputStream(String.valueOf(arg));
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type == AfterDoOperationEventArgs.class) {
            JSONArray op = (JSONArray) arg;
            OperateOption option = OperateOption.create();
            OperationResult result = OperationServiceHelper.executeOperate(op.getString(1), op.getString(0),
                    op.getJSONArray(2).stream().map(id -> Long.valueOf(id.toString())).toArray(), option);
            return new AfterDoOperationEventArgs(new AbstractOperate(option), result);
        }
        if (type == DBRoute.class) {
            return DBRoute.of(String.valueOf(arg));
        }
        if (type == QFilter.class && arg instanceof JSONArray) {
            JSONArray f = (JSONArray) arg;
            return new QFilter(f.getString(0), f.getString(1), f.get(2));
        }
        return arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), type);
    }

    /** Objects as plain JSON: data objects as their values (references as ids), operation results in short. */
    static Object toJson(Object value) {
        if (value instanceof java.io.InputStream) {
            try (java.io.InputStream in = (java.io.InputStream) value) {
                return ScanServer.read(in);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).getValues().entrySet()) {
                Object v = e.getValue();
                map.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : toJson(v));
            }
            return map;
        }
        if (value instanceof OperationResult) {
            OperationResult r = (OperationResult) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("success", r.isSuccess());
            map.put("successPkIds", r.getSuccessPkIds());
            map.put("billCount", r.getBillCount());
            map.put("message", r.getMessage());
            List<String> messages = new ArrayList<>();
            for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                messages.add(info.getPkValue() + ": " + info.getMessage());
            }
            map.put("messages", messages);
            return map;
        }
        if (value instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            ((DataSet) value).forEachRemaining(row -> rows.add(row.toMap()));
            return rows;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(toJson(v)));
            return list;
        }
        if (value instanceof Object[]) {
            return toJson(Arrays.asList((Object[]) value));
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, toJson(v)));
            return map;
        }
        return value;
    }

    /** Every table's rows by key (fentryid, fid, or the whole row). */
    static Map<String, Map<String, Map<String, Object>>> snapshot() throws Exception {
        Map<String, Map<String, Map<String, Object>>> tables = new TreeMap<>();
        try (Statement st = DB.connection().createStatement()) {
            List<String> names = new ArrayList<>();
            ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            for (String table : names) {
                Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
                ResultSet data = st.executeQuery("SELECT * FROM " + table);
                ResultSetMetaData md = data.getMetaData();
                while (data.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), data.getObject(i));
                    }
                    Object key = row.containsKey("fentryid") ? row.get("fentryid") : row.get("fid");
                    rows.put(key != null ? key.toString() : JSON.toJSONString(row), row);
                }
                tables.put(table, rows);
            }
        }
        return tables;
    }

    static void printChanges(Map<String, Map<String, Map<String, Object>>> before,
            Map<String, Map<String, Map<String, Object>>> after) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> table : after.entrySet()) {
            Map<String, Map<String, Object>> old = before.getOrDefault(table.getKey(), new LinkedHashMap<>());
            Set<String> entities = ORM.tableEntities().get(table.getKey());
            String name = table.getKey().toLowerCase() + (entities == null ? "" : " " + entities);
            for (Map.Entry<String, Map<String, Object>> row : table.getValue().entrySet()) {
                Map<String, Object> was = old.get(row.getKey());
                if (was == null) {
                    System.out.println(name + " inserted " + JSON.toJSONString(row.getValue(), SerializerFeature.WriteDateUseDateFormat));
                } else if (was.entrySet().stream().anyMatch(c -> !String.valueOf(c.getValue()).equals(String.valueOf(row.getValue().get(c.getKey()))))) {
                    System.out.println(name + " changed " + JSON.toJSONString(row.getValue(), SerializerFeature.WriteDateUseDateFormat));
                }
            }
            for (String key : old.keySet()) {
                if (!table.getValue().containsKey(key)) {
                    System.out.println(name + " deleted " + JSON.toJSONString(old.get(key)));
                }
            }
        }
    }
}
