// Stand-in for the platform's metadata cache: entity types read from metadata/<entity>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    /** The operation's metadata: type, validators, services, parameter. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        return (Map<String, Object>) getDataEntityType(entityNumber).getOperations().get(operationKey);
    }

    /** The entity's link set ("linkset" in its metadata: trackerTable and items), its tables made on first use. */
    public static LinkSetElement getLinkSet(String entityNumber) {
        JSONObject meta = getDataEntityType(entityNumber).getMetadata().getJSONObject("linkset");
        LinkSetElement linkSet = meta == null ? new LinkSetElement() : meta.toJavaObject(LinkSetElement.class);
        if (linkSet.getTrackerTable() != null) {
            DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS " + linkSet.getTrackerTable() + " (FID BIGINT, FTBillId BIGINT,"
                    + " FTTableId BIGINT, FTId BIGINT, FSBillId BIGINT, FSTableId BIGINT, FSId BIGINT)", new SqlParameter[0]);
        }
        for (LinkSetItemElement item : linkSet.getItems()) {
            DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS " + item.getTableName() + " (FId BIGINT, FPKId BIGINT,"
                    + " FSeq INT, FSTableId BIGINT, FSBillId BIGINT, FSId BIGINT)", new SqlParameter[0]);
        }
        return linkSet;
    }

    /** The table define of the entity: its table id in the entity registry T_META_EntityInfo, registered on first use. */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        SqlParameter[] key = {new SqlParameter("FEntityKey", 12, entityKey)};
        Long tableId = DB.query(DBRoute.meta, "SELECT FTableId FROM T_META_EntityInfo WHERE FEntityKey = ?", key,
                rs -> rs.next() ? rs.getLong(1) : null);
        if (tableId == null) {
            tableId = DB.genLongId("T_META_EntityInfo");
            DB.execute(DBRoute.meta, "INSERT INTO T_META_EntityInfo (FId, FEntityKey, FTableId) VALUES (?, ?, ?)",
                    new SqlParameter[]{new SqlParameter("FId", 12, entityNumber), key[0], new SqlParameter("FTableId", -5, tableId)});
        }
        TableDefine define = new TableDefine();
        define.setEntityNumber(entityNumber);
        define.setEntityKey(entityKey);
        define.setTableId(tableId);
        return define;
    }

    /** True when metadata/<entity>.json is on the classpath. */
    public static boolean exists(String entityNumber) {
        return TYPES.containsKey(entityNumber)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityNumber + ".json") != null;
    }

    private static MainEntityType read(String entityNumber) {
        JSONObject meta;
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                throw new KDBizException("Entity " + entityNumber + " has no metadata.");
            }
            meta = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException("Entity " + entityNumber + " metadata is unreadable: " + e.getMessage());
        }
        String table = meta.getString("table");
        MainEntityType type = new MainEntityType(entityNumber, table, meta);
        type.registerProperty(newProperty("id", "long", "fid", table));
        addFields(type, meta.getJSONObject("fields"), table);
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(entryName);
                DynamicObjectType itemType = new DynamicObjectType(entryName, entry.getString("table"));
                itemType.registerProperty(newProperty("id", "long", "fentryid", itemType.getAlias()));
                itemType.registerProperty(newProperty("seq", "int", "fseq", itemType.getAlias()));
                addFields(itemType, entry.getJSONObject("fields"), itemType.getAlias());
                EntryProp prop = (EntryProp) newProperty(entryName, "entry", entryName, itemType.getAlias());
                prop.setDynamicCollectionItemPropertyType(itemType);
                type.registerProperty(prop);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String table) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String spec = field.getValue().toString();
            int at = spec.indexOf('@');
            String fieldTable = at > 0 ? spec.substring(at + 1) : table;
            String fieldType = at > 0 ? spec.substring(0, at) : spec;
            String column = "f" + field.getKey() + (fieldType.startsWith("basedata:") ? "id" : "");
            type.registerProperty(newProperty(field.getKey(), fieldType, column, fieldTable));
        }
    }

    private static DynamicProperty newProperty(String name, String type, String column, String table) {
        DynamicProperty prop;
        switch (type.contains(":") ? type.substring(0, type.indexOf(':')) : type) {
            case "text": prop = new TextProp(); break;
            case "combo": prop = new ComboProp(); break;
            case "long": prop = new LongProp(); break;
            case "int": prop = new IntegerProp(); break;
            case "decimal": prop = new DecimalProp(); break;
            case "amount": prop = new AmountProp(); break;
            case "boolean": prop = new BooleanProp(); break;
            case "date": prop = new DateProp(); break;
            case "datetime": prop = new DateTimeProp(); break;
            case "createdate": prop = new CreateDateProp(); break;
            case "modifydate": prop = new ModifyDateProp(); break;
            case "time": prop = new TimeProp(); break;
            case "basedata": prop = new BasedataProp(); break;
            case "mulbasedata": prop = new MulBasedataProp(); break;
            case "entry": prop = new EntryProp(); break;
            default: throw new KDBizException("Unknown field type " + type + " of " + name);
        }
        prop.init(name, type, column, table);
        return prop;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
