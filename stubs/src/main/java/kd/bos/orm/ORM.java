// Stand-in for the platform's object store: entities in H2 tables made from metadata, filters evaluated in Java.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Each read loads every row of an entity from tables built from its metadata through DB, then
 * tests QFilters in Java, unlike the platform's ORM, which runs filters as SQL in the database. A
 * main entity's fields can spread over several tables joined on fid. Entries live in their own
 * table, keyed by fentryid, with fid and fseq. Each load, query, save and delete calls
 * ensureTables first. reset empties DB and READY but keeps TABLE_ENTITIES.
 */
public class ORM {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final Map<String, Set<String>> TABLE_ENTITIES = new ConcurrentHashMap<>();
    private static final Map<MulBasedataProp, DynamicObjectType> MUL_TYPES = new ConcurrentHashMap<>();

    /** Empties the store. */
    public static void reset() {
        DB.reset();
        READY.clear();
    }

    // ---------------------------------------------------------------- tables

    /** Creates the entity's tables, or adds the columns another entity over the same table lacks. */
    public static void ensureTables(MainEntityType type) {
        if (READY.contains(type.getName())) {
            return;
        }
        synchronized (READY) {
            if (READY.contains(type.getName())) {
                return;
            }
            try (Statement st = DB.connection().createStatement()) {
                createTable(st, type, "fid BIGINT PRIMARY KEY");
                for (EntryProp entry : entries(type)) {
                    createTable(st, entry.getDynamicCollectionItemPropertyType(),
                            "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT");
                }
            } catch (SQLException e) {
                throw new KDBizException("Tables of " + type.getName() + " failed: " + e.getMessage());
            }
            READY.add(type.getName());
        }
    }

    private static void createTable(Statement st, DynamicObjectType type, String keys) throws SQLException {
        Set<String> tables = new HashSet<>();
        for (DynamicProperty prop : columns(type)) {
            String table = prop.getTableName();
            if (tables.add(table)) {
                TABLE_ENTITIES.computeIfAbsent(table.toUpperCase(), t -> new java.util.TreeSet<>()).add(type.getName());
                // Only the table named by the type's alias gets the given keys. Any other table a
                // field names is a split table holding fid alone, joined back on fid when read.
                st.execute("CREATE TABLE IF NOT EXISTS " + table + " ("
                        + (table.equalsIgnoreCase(type.getAlias()) ? keys : "fid BIGINT PRIMARY KEY") + ")");
            }
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + prop.getAlias() + " " + prop.getSqlType());
        }
    }

    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> cols = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                cols.add((DynamicProperty) p);
            }
        }
        return cols;
    }

    private static List<EntryProp> entries(DynamicObjectType type) {
        List<EntryProp> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                list.add((EntryProp) p);
            }
        }
        return list;
    }

    /** The entities (or entries) each table made from metadata holds. */
    public static Map<String, Set<String>> tableEntities() {
        return TABLE_ENTITIES;
    }

    // ---------------------------------------------------------------- reading

    /** Every stored object of the entity, or the one with the given id. */
    public static List<DynamicObject> loadAll(MainEntityType type, Object id) {
        ensureTables(type);
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        try {
            Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();
            for (DynamicProperty prop : columns(type)) {
                tables.computeIfAbsent(prop.getTableName(), t -> readTable(t, "fid", id));
            }
            // The main table decides which objects exist, so split-table rows with no main row are
            // never loaded.
            for (Map.Entry<Object, Map<String, Object>> row : tables.get(type.getAlias()).entrySet()) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, type, tables, row.getKey());
                objects.put(row.getKey(), obj);
            }
            for (EntryProp entry : entries(type)) {
                DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
                // With an id, the entry table is read by fid, so only that parent's rows come
                // back. They are then put in fseq order, which is the order saveEntries wrote
                // them.
                Map<Object, Map<String, Object>> rows = readTable(itemType.getAlias(), "fentryid", id);
                List<Map<String, Object>> sorted = new ArrayList<>(rows.values());
                sorted.sort(Comparator.comparing(r -> ((Number) r.get("FSEQ")).intValue()));
                for (Map<String, Object> row : sorted) {
                    DynamicObject parent = objects.get(row.get("FID"));
                    if (parent != null) {
                        DynamicObject item = new DynamicObject(itemType);
                        Map<String, Map<Object, Map<String, Object>>> one = new HashMap<>();
                        one.put(itemType.getAlias(), Collections.singletonMap(row.get("FENTRYID"), row));
                        fill(item, itemType, one, row.get("FENTRYID"));
                        parent.getDynamicObjectCollection(entry.getName()).add(item);
                    }
                }
            }
        } catch (SQLException e) {
            throw new KDBizException("Load of " + type.getName() + " failed: " + e.getMessage());
        }
        Map<String, DynamicObject> references = new HashMap<>();
        objects.values().forEach(obj -> obj.shareReferences(references));
        return new ArrayList<>(objects.values());
    }

    /** Rows of a table by their key column (fid, or fentryid for entries), all or those of one fid. */
    private static Map<Object, Map<String, Object>> readTable(String table, String key, Object id) {
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        String sql = "SELECT * FROM " + table + (id == null ? "" : " WHERE fid = ?") + " ORDER BY " + key;
        try (PreparedStatement ps = DB.connection().prepareStatement(sql)) {
            if (id != null) {
                ps.setObject(1, id);
            }
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.put(row.get(key.toUpperCase()), row);
            }
        } catch (SQLException e) {
            throw new KDBizException("Read of " + table + " failed: " + e.getMessage());
        }
        return rows;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Map<Object, Map<String, Object>>> tables,
            Object id) throws SQLException {
        for (DynamicProperty prop : columns(type)) {
            Map<String, Object> row = tables.get(prop.getTableName()).get(id);
            Object value = row == null ? null : row.get(prop.getAlias().toUpperCase());
            if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection items = obj.getDynamicObjectCollection(prop.getName());
                // This stub keeps a multi-reference field as one comma-joined id string in its
                // column, as column() writes it. For example, 3,,7 gives two rows with fbasedataid
                // 3 and 7, and the empty part is skipped.
                for (String ref : value == null ? new String[0] : value.toString().split(",")) {
                    if (!ref.trim().isEmpty()) {
                        items.addNew().set("fbasedataid", Long.valueOf(ref.trim()));
                    }
                }
            } else if (value != null) {
                obj.set(prop.getName(), value);
            }
        }
    }

    /** The referenced object: read from the store, or holding the id alone when it is not stored. */
    public static DynamicObject loadReference(BasedataProp prop, Object id) {
        String entity = prop.getBaseEntityId();
        DynamicObjectType type;
        // A reference that is not stored comes back as a bare object holding only the id, and the
        // same value as number when number-keyed, so reading it does not fail.
        if (EntityMetadataCache.exists(entity)) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
            List<DynamicObject> found = loadAll(main, id);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            type = main;
        } else if (prop.isNumberKeyed()) {
            type = new DynamicObjectType(entity, null);
            type.registerProperty(newProp(new TextProp(), "id", "text"));
            type.registerProperty(newProp(new TextProp(), "number", "text"));
        } else {
            type = new DynamicObjectType(entity, null);
            type.registerProperty(newProp(new LongProp(), "id", "long"));
        }
        DynamicObject stub = new DynamicObject(type);
        stub.set("id", id);
        if (prop.isNumberKeyed()) {
            stub.set("number", id);
        }
        return stub;
    }

    /** The row type of a multi-reference field: fbasedataid (the reference), pkid and seq. */
    public static DynamicObjectType mulBasedataItemType(MulBasedataProp prop) {
        return MUL_TYPES.computeIfAbsent(prop, p -> {
            DynamicObjectType type = new DynamicObjectType(p.getName(), null);
            type.registerProperty(newProp(new BasedataProp(), "fbasedataid", "basedata:" + p.getBaseEntityId()));
            type.registerProperty(newProp(new LongProp(), "pkid", "long"));
            type.registerProperty(newProp(new LongProp(), "seq", "long"));
            return type;
        });
    }

    private static DynamicProperty newProp(DynamicProperty prop, String name, String type) {
        prop.init(name, type, "f" + name, null);
        return prop;
    }

    /** Objects of the entity that pass every filter (null filters skipped), holding the selected fields. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : loadAll(type, null)) {
            if (passes(obj, Collections.emptyMap(), filters)) {
                result.add(obj);
            }
        }
        return narrow(type, selectFields, result).toArray(new DynamicObject[0]);
    }

    /** Objects with the given ids, in the order of the ids. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(type.getName());
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject obj : loadAll(main, null)) {
            byId.put(obj.getPkValue(), obj);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            // Ids are matched as Long, so 5, 5L and "5" find the same object. Ids with no stored
            // object are skipped without error.
            DynamicObject obj = byId.get(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Keeps the selected fields only (first part of a dotted path), so a save writes those alone. */
    private static List<DynamicObject> narrow(MainEntityType type, String selectFields, List<DynamicObject> objects) {
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.trim().equals("*")) {
            return objects;
        }
        MainEntityType narrow = new MainEntityType(type.getName(), type.getAlias(), type.getMetadata());
        Set<String> names = new HashSet<>();
        names.add("id");
        for (String field : selectFields.split(",")) {
            String name = field.trim().split("\\s+")[0].split("\\.")[0];
            if (type.getProperty(name) == null) {
                name = entryOf(type, name);
            }
            names.add(name.toLowerCase());
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (names.contains(prop.getName().toLowerCase())) {
                narrow.registerProperty((DynamicProperty) prop);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        Map<String, DynamicObject> references = new HashMap<>();
        for (DynamicObject obj : objects) {
            DynamicObject copy = new DynamicObject(narrow);
            for (IDataEntityProperty prop : narrow.getProperties()) {
                copy.getValues().put(prop.getName(), obj.getValues().get(prop.getName()));
            }
            copy.shareReferences(references);
            result.add(copy);
        }
        return result;
    }

    /** The entry that holds a field named without its entry, or the name itself. */
    private static String entryOf(DynamicObjectType type, String field) {
        for (EntryProp entry : entries(type)) {
            if (entry.getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return entry.getName();
            }
        }
        throw new KDBizException("Entity " + type.getName() + " has no field " + field + ".");
    }

    private static boolean passes(DynamicObject obj, Map<String, DynamicObject> bound, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(path -> values(obj, path, bound))) {
                return false;
            }
        }
        return true;
    }

    /** The values of a property path: one per entry row unless the row is bound; a missing reference reads 0. */
    private static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        DynamicObjectType type = obj.getDataEntityType();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty prop = type.getProperty(head);
        if (prop == null && type instanceof MainEntityType) {
            // A bare entry field name is rewritten to entry.field, so filters and selections may
            // name entry fields directly.
            return values(obj, entryOf(type, head) + "." + path, bound);
        }
        if (prop == null) {
            throw new KDBizException("Entity " + type.getName() + " has no field " + head + ".");
        }
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            List<DynamicObject> rows = bound.containsKey(prop.getName())
                    ? Collections.singletonList(bound.get(prop.getName()))
                    : obj.getDynamicObjectCollection(prop.getName());
            List<Object> result = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (row == null) {
                    result.add(null);
                } else if (rest == null) {
                    result.add(row.getPkValue());
                } else {
                    result.addAll(values(row, prop instanceof MulBasedataProp && !rest.startsWith("fbasedataid")
                            ? "fbasedataid." + rest : rest, Collections.emptyMap()));
                }
            }
            return result;
        }
        boolean idOnly = prop instanceof BasedataProp && (rest == null || "id".equals(rest));
        Object value = idOnly ? obj.getValues().get(prop.getName()) : obj.get(prop.getName());
        if (idOnly && value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (rest == null || value == null || idOnly) {
            // An empty reference reads as 0L, so a filter such as field = 0 matches objects with
            // no reference set.
            return Collections.singletonList(value == null && prop instanceof BasedataProp ? Long.valueOf(0L) : value);
        }
        if (value instanceof DynamicObject) {
            return values((DynamicObject) value, rest, Collections.emptyMap());
        }
        return Collections.singletonList("id".equals(rest) ? value : null);
    }

    /** Flat rows of the selected paths (or their aliases); one row per entry row when an entry field is selected. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        Set<String> expands = new LinkedHashSet<>();
        for (String[] field : fields) {
            String head = field[0].split("\\.")[0];
            DynamicProperty prop = type.getProperty(head);
            if (prop == null) {
                String expand = entryOf(type, head);
                expands.add(expand);
                field[0] = expand + "." + field[0];
            } else if (field[0].contains(".") && (prop instanceof EntryProp || prop instanceof MulBasedataProp)) {
                expands.add(prop.getName());
            }
        }
        List<Object[]> contexts = new ArrayList<>();
        for (DynamicObject obj : loadAll(type, null)) {
            // One row per combination of the rows of the selected collections (an empty one counts as one null row).
            List<Map<String, DynamicObject>> bounds = Collections.singletonList(Collections.emptyMap());
            // For example, entries of two and three rows give six bound combinations. An empty
            // entry still gives one combination, with null values.
            for (String expand : expands) {
                List<DynamicObject> rows = obj.getDynamicObjectCollection(expand);
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> bound : bounds) {
                    for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                        Map<String, DynamicObject> more = new HashMap<>(bound);
                        more.put(expand, row);
                        next.add(more);
                    }
                }
                bounds = next;
            }
            for (Map<String, DynamicObject> bound : bounds) {
                if (passes(obj, bound, filters)) {
                    contexts.add(new Object[]{obj, bound});
                }
            }
        }
        sort(contexts, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (String[] field : fields) {
            rowType.registerProperty(rowProperty(type, field[0], field[1]));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] ctx : contexts) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : fields) {
                row.getValues().put(rowType.getProperty(field[1]).getName(), first(ctx, field[0]));
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] ctx, String path) {
        List<Object> values = values((DynamicObject) ctx[0], path, (Map<String, DynamicObject>) ctx[1]);
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<Object[]> contexts, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Object[]> one = Comparator.comparing(ctx -> (Comparable) first(ctx, words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        contexts.sort(order);
    }

    /** The row property of a selected path: typed as the field it ends on, references as their id. */
    private static DynamicProperty rowProperty(MainEntityType type, String path, String name) {
        DynamicObjectType current = type;
        DynamicProperty prop = null;
        for (String part : path.split("\\.")) {
            prop = current == null ? null : current.getProperty(part);
            if (prop == null) {
                throw new KDBizException("Entity " + type.getName() + " has no field " + path + ".");
            }
            if (prop instanceof EntryProp) {
                current = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            } else if (prop instanceof MulBasedataProp) {
                current = mulBasedataItemType((MulBasedataProp) prop);
            } else if (prop instanceof BasedataProp) {
                BasedataProp ref = (BasedataProp) prop;
                current = EntityMetadataCache.exists(ref.getBaseEntityId()) ? ref.getComplexType() : null;
            } else {
                current = null;
            }
        }
        DynamicProperty copy;
        if (prop instanceof BasedataProp || prop instanceof EntryProp) {
            copy = new LongProp();
            copy.init(name, "long", name, null);
        } else {
            try {
                copy = prop.getClass().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.getMessage());
            }
            copy.init(name, prop.getType(), name, null);
        }
        return copy;
    }

    // ---------------------------------------------------------------- writing

    /** Inserts or updates each object by id, the fields its type holds; new objects get an id. */
    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        try {
            Connection conn = DB.connection();
            for (int i = 0; i < objects.length; i++) {
                DynamicObject obj = objects[i];
                MainEntityType main = EntityMetadataCache.getDataEntityType(obj.getDataEntityType().getName());
                ensureTables(main);
                // A null or 0 id counts as new: idOf writes a generated id back into the object,
                // so the caller sees it after save.
                long id = idOf(obj);
                Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
                // The main table is listed first even when it has no columns, so every object gets
                // the main row that loadAll needs to find it.
                byTable.put(main.getAlias(), new LinkedHashMap<>());
                for (DynamicProperty prop : columns(obj.getDataEntityType())) {
                    if (!"id".equals(prop.getName())) {
                        byTable.computeIfAbsent(prop.getTableName(), t -> new LinkedHashMap<>())
                                .put(prop.getAlias(), column(obj.getValues().get(prop.getName())));
                    }
                }
                for (Map.Entry<String, Map<String, Object>> table : byTable.entrySet()) {
                    upsert(conn, table.getKey(), "fid", id, table.getValue());
                }
                for (EntryProp entry : entries(obj.getDataEntityType())) {
                    saveEntries(conn, entry, id, obj.getDynamicObjectCollection(entry.getName()));
                }
                ids[i] = id;
            }
        } catch (SQLException e) {
            throw new KDBizException("Save failed: " + e.getMessage());
        }
        return ids;
    }

    private static long idOf(DynamicObject obj) {
        Object pk = obj.getPkValue();
        long id = pk == null ? 0L : ((Number) pk).longValue();
        if (id == 0L) {
            id = DB.genLongId(obj.getDataEntityType().getAlias());
            obj.set("id", id);
        }
        DB.seenId(id);
        return id;
    }

    private static void saveEntries(Connection conn, EntryProp entry, long parentId, DynamicObjectCollection rows)
            throws SQLException {
        DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
        Set<Object> kept = new HashSet<>();
        int seq = 0;
        for (DynamicObject row : rows) {
            long entryId = idOf(row);
            kept.add(entryId);
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("fid", parentId);
            for (DynamicProperty prop : columns(row.getDataEntityType())) {
                if (!"id".equals(prop.getName())) {
                    values.put(prop.getAlias(), column(row.getValues().get(prop.getName())));
                }
            }
            values.put("fseq", ++seq);
            upsert(conn, itemType.getAlias(), "fentryid", entryId, values);
        }
        // Stored entry rows of this parent that are no longer in the collection are deleted, so
        // the collection replaces the stored entries.
        for (Object stored : readTable(itemType.getAlias(), "fentryid", parentId).keySet()) {
            if (!kept.contains(((Number) stored).longValue())) {
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + itemType.getAlias() + " WHERE fentryid = ?")) {
                    ps.setObject(1, stored);
                    ps.executeUpdate();
                }
            }
        }
    }

    private static void upsert(Connection conn, String table, String key, long id, Map<String, Object> values)
            throws SQLException {
        List<String> cols = new ArrayList<>(values.keySet());
        int updated = 0;
        if (!cols.isEmpty()) {
            StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            try (PreparedStatement ps = conn.prepareStatement(sql + " WHERE " + key + " = ?")) {
                for (int i = 0; i < cols.size(); i++) {
                    ps.setObject(i + 1, values.get(cols.get(i)));
                }
                ps.setObject(cols.size() + 1, id);
                updated = ps.executeUpdate();
            }
        } else {
            // With no columns to update, the key's existence is checked instead, so a key-only row
            // is inserted just once.
            try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + table + " WHERE " + key + " = ?")) {
                ps.setObject(1, id);
                updated = ps.executeQuery().next() ? 1 : 0;
            }
        }
        if (updated == 0) {
            StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (" + key);
            for (String col : cols) {
                sql.append(", ").append(col);
            }
            sql.append(") VALUES (?").append(String.join("", Collections.nCopies(cols.size(), ", ?"))).append(")");
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                ps.setObject(1, id);
                for (int i = 0; i < cols.size(); i++) {
                    ps.setObject(i + 2, values.get(cols.get(i)));
                }
                ps.executeUpdate();
            }
        }
    }

    /** A value as its column holds it. */
    private static Object column(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                Object ref = item.getValues().get("fbasedataid");
                ids.add(String.valueOf(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref));
            }
            return String.join(",", ids);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            // This stub stores booleans as "1" or "0" and java.util.Date values as Timestamp.
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    /** Deletes the objects that pass the filters, with their split rows and entries; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        // Objects are found with the same Java-side filtering as load, then removed by fid from
        // every split table and entry table.
        DynamicObject[] objects = load(entity, "id", filters);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> tables = new HashSet<>();
        for (DynamicProperty prop : columns(type)) {
            tables.add(prop.getTableName());
        }
        for (EntryProp entry : entries(type)) {
            tables.add(entry.getDynamicCollectionItemPropertyType().getAlias());
        }
        try {
            for (DynamicObject obj : objects) {
                for (String table : tables) {
                    try (PreparedStatement ps = DB.connection().prepareStatement("DELETE FROM " + table + " WHERE fid = ?")) {
                        ps.setObject(1, obj.getPkValue());
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            throw new KDBizException("Delete failed: " + e.getMessage());
        }
        return objects.length;
    }
}
