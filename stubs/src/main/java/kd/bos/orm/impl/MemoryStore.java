// Stand-in for the host platform: the database, held in memory; records are kept per entity with base data as keys.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Queries see a record as flat rows: one row per row of each entry that the selected fields or the filters name
 * (a record without rows still gives one), and paths go through entries and base data ("billentry.material.number").
 * Loaded records hold their base data as records of their own, read from the store.
 */
public final class MemoryStore {

    private static final String FORM_ENTITY = "bos_entityobject";

    private static final int MAX_DEPTH = 5;

    /**
     * Shared by every caller in the process and lost when it ends; unlike the platform's database,
     * nothing here persists.
     */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private MemoryStore() {
    }

    public static void clear() {
        TABLES.clear();
    }

    /**
     * Inserts the record, or updates the stored one with the properties the record holds; returns the primary key.
     */
    public static Object save(MainEntityType type, DynamicObject record) {
        Object pk = normalizePk(type, record.getPkValue());
        if (pk == null) {
            // New keys come from one process-wide counter that saving a long key raises to at
            // least that key, so they never reuse a key already saved but are plain sequence
            // numbers.
            pk = IDS.incrementAndGet();
            record.set("id", pk);
        } else if (pk instanceof Long) {
            IDS.accumulateAndGet((Long) pk, Math::max);
        }
        Map<Object, DynamicObject> table = TABLES.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>());
        DynamicObject stored = table.get(pk);
        boolean isNew = stored == null;
        if (isNew) {
            stored = new DynamicObject(type);
            table.put(pk, stored);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (isNew || record.hasValue(property.getName())) {
                stored.set(property.getName(), toStored(property, record.get(property.getName())));
            }
        }
        stored.set("id", pk);
        return pk;
    }

    public static DynamicObjectCollection query(MainEntityType type, String selectFields, QFilter[] filters) {
        List<String[]> columns = columns(selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] column : columns) {
            paths.add(column[0]);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        scan(type, paths, filters, (record, valueOf) -> {
            DynamicObject row = new DynamicObject();
            for (String[] column : columns) {
                boolean constant = column[0].matches("-?\\d+(\\.\\d+)?");
                row.set(column[1], constant ? new BigDecimal(column[0]) : valueOf.apply(column[0]));
            }
            rows.add(row);
        });
        return rows;
    }

    /**
     * The select items as {path, alias}: "a.b as x" or "a.b" (its own alias).
     */
    public static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                String[] column = item.trim().split("(?i)\\s+as\\s+");
                columns.add(new String[]{column[0].trim(), column.length > 1 ? column[1].trim() : column[0].trim()});
            }
        }
        return columns;
    }

    /**
     * Loads the matching records, each once; with select fields, only those (and the id).
     */
    public static DynamicObject[] load(MainEntityType type, String selectFields, QFilter[] filters) {
        Set<String> fields = null;
        if (selectFields != null) {
            fields = new HashSet<>();
            for (String field : selectFields.split(",")) {
                fields.add(field.trim().split("\\.")[0].toLowerCase());
            }
        }
        Map<Object, DynamicObject> matched = new LinkedHashMap<>();
        scan(type, new ArrayList<>(), filters, (record, valueOf) -> matched.put(record.getPkValue(), record));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : matched.values()) {
            result.add(toLive(type, record, fields, 0));
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(MainEntityType type, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = record(type.getName(), pk);
            if (record != null) {
                result.add(toLive(type, record, null, 0));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * The property a path names, through entries and base data; null when there is none.
     */
    public static IDataEntityProperty property(MainEntityType type, String path) {
        String[] names = path.toLowerCase().split("\\.");
        DynamicObjectType current = type;
        IDataEntityProperty property = null;
        int i = 0;
        String entry = entryOf(type, names[0]);
        if (entry != null) {
            current = ((EntryProp) type.getProperties().get(entry)).getItemType();
            i = entry.equals(names[0]) ? 1 : 0;
        }
        for (; i < names.length && current != null; i++) {
            property = current.getProperties().get(names[i]);
            current = property instanceof BasedataProp ? EntityMetadataCache.find(((BasedataProp) property).getBaseEntityId()) : null;
        }
        return i == names.length ? property : null;
    }

    private static void scan(MainEntityType type, List<String> paths, QFilter[] filters,
                             BiConsumer<DynamicObject, Function<String, Object>> onRow) {
        List<QFilter> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter);
                    addPaths(filter, paths);
                }
            }
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String entry = entryOf(type, path.toLowerCase().split("\\.")[0]);
            if (entry != null) {
                entries.add(entry);
            }
        }
        Map<Object, DynamicObject> table = TABLES.getOrDefault(type.getName(), new HashMap<>());
        for (DynamicObject record : new ArrayList<>(table.values())) {
            for (Map<String, DynamicObject> entryRows : flatten(record, new ArrayList<>(entries))) {
                Function<String, Object> valueOf = path -> value(type, record, entryRows, path);
                // Filters run in memory against each flattened row, with no SQL or index behind
                // them.
                if (conditions.stream().allMatch(filter -> filter.test(valueOf))) {
                    onRow.accept(record, valueOf);
                }
            }
        }
    }

    private static void addPaths(QFilter filter, List<String> paths) {
        paths.add(filter.getProperty());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            addPaths(nest.getFilter(), paths);
        }
    }

    /**
     * Every combination of one row of each named entry; an entry without rows takes part as null.
     */
    private static List<Map<String, DynamicObject>> flatten(DynamicObject record, List<String> entries) {
        List<Map<String, DynamicObject>> combinations = new ArrayList<>();
        combinations.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> combination : combinations) {
                for (DynamicObject row : rows.isEmpty() ? Collections.singletonList((DynamicObject) null) : rows) {
                    Map<String, DynamicObject> one = new HashMap<>(combination);
                    one.put(entry, row);
                    next.add(one);
                }
            }
            combinations = next;
        }
        return combinations;
    }

    private static Object value(MainEntityType type, DynamicObject record, Map<String, DynamicObject> entryRows, String path) {
        String[] names = path.toLowerCase().split("\\.");
        DynamicObject current = record;
        int i = 0;
        String entry = entryOf(type, names[0]);
        if (entry != null) {
            current = entryRows.get(entry);
            i = entry.equals(names[0]) ? 1 : 0;
        }
        Object value = null;
        for (; i < names.length && current != null; i++) {
            IDataEntityProperty property = current.getDynamicObjectType().getProperties().get(names[i]);
            if (property == null) {
                return null;
            }
            value = current.get(names[i]);
            if (property instanceof MulBasedataProp) {
                Set<Object> pks = new LinkedHashSet<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    pks.add(row.get("fbasedataid"));
                }
                return pks;
            }
            current = property instanceof BasedataProp ? record(((BasedataProp) property).getBaseEntityId(), value) : null;
        }
        return i == names.length ? value : null;
    }

    /**
     * The entry a path starts in: the entry it names, or the entry holding a field of that name; null for a header field.
     */
    private static String entryOf(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            return property instanceof EntryProp ? property.getName() : null;
        }
        for (IDataEntityProperty entry : type.getProperties()) {
            if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperties().containsKey(name)) {
                return entry.getName();
            }
        }
        return null;
    }

    /**
     * The stored record; form references (bos_entityobject) are also served from the metadata registry.
     */
    private static DynamicObject record(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Object key = normalizePk(type, pk);
        DynamicObject record = key == null ? null : TABLES.getOrDefault(type.getName(), new HashMap<>()).get(key);
        if (record == null && FORM_ENTITY.equals(type.getName()) && key != null && EntityMetadataCache.find(key.toString()) != null) {
            record = new DynamicObject(type);
            record.set("id", key);
            record.set("number", key);
            record.set("name", key);
        }
        return record;
    }

    private static DynamicObject toLive(DynamicObjectType type, DynamicObject stored, Set<String> fields, int depth) {
        DynamicObject live = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (fields != null && !fields.contains(name) && !"id".equals(name)) {
                continue;
            }
            Object value = stored.get(name);
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                DynamicObjectType itemType = property instanceof EntryProp ? ((EntryProp) property).getItemType()
                        : ((MulBasedataProp) property).getItemType();
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toLive(itemType, row, null, depth));
                }
                value = rows;
            } else if (property instanceof BasedataProp) {
                String baseEntity = ((BasedataProp) property).getBaseEntityId();
                DynamicObject reference = record(baseEntity, value);
                value = reference == null ? null
                        : depth < MAX_DEPTH ? toLive(EntityMetadataCache.getDataEntityType(baseEntity), reference, null, depth + 1)
                        : reference;
            }
            live.set(name, value);
        }
        return live;
    }

    private static Object toStored(IDataEntityProperty property, Object value) {
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            boolean isEntry = property instanceof EntryProp;
            DynamicObjectType itemType = isEntry ? ((EntryProp) property).getItemType() : ((MulBasedataProp) property).getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object source : value == null ? new ArrayList<>() : (Collection<?>) value) {
                DynamicObject row = new DynamicObject(itemType);
                if (!isEntry && !(source instanceof DynamicObject)) {
                    row.set("fbasedataid", toStored(itemType.getProperties().get("fbasedataid"), source));
                } else {
                    for (IDataEntityProperty field : itemType.getProperties()) {
                        row.set(field.getName(), toStored(field, ((DynamicObject) source).get(field.getName())));
                    }
                }
                if (row.get("id") == null || row.getLong("id") == 0L) {
                    row.set("id", IDS.incrementAndGet());
                }
                rows.add(row);
            }
            return rows;
        }
        if (property instanceof BasedataProp) {
            Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            return normalizePk(EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()), pk);
        }
        DynamicProperty field = (DynamicProperty) property;
        if (value == null || "".equals(value) && !"text".equals(field.getKind())) {
            return field.getDefaultValue();
        }
        switch (field.getKind()) {
            case "text":
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
            case "integer":
                return new BigDecimal(value.toString()).intValue();
            case "long":
                return new BigDecimal(value.toString()).longValue();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            default:
                return value instanceof Date ? value : parseDate(value.toString());
        }
    }

    private static Object normalizePk(MainEntityType type, Object pk) {
        if (pk == null || pk.toString().isEmpty()) {
            return null;
        }
        IDataEntityProperty id = type.getProperties().get("id");
        if ("text".equals(((DynamicProperty) id).getKind())) {
            return pk.toString();
        }
        long value = new BigDecimal(pk.toString()).longValue();
        return value == 0L ? null : value;
    }

    /**
     * Dates as text: "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd".
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }
}
