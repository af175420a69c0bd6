// Stand-in for the back end's RM Capture methods that RmCaptureWebService calls: record types, their
// sub-items, the entity search (which also feeds the property picker) and the picture upload, which
// stores each file against its record and, for a history note (HIST), the note as well.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class RmCaptureMethods {

    static void register(BackEnd b) {
        b.methods.put("RMCaptureGetTypes", p -> b.signedIn(p, u -> BackEnd.rows(b.find("captureType", "dbid", u.get("dbid")),
                "id", "name", "defaultSubItemID", "defaultSubItemName")));
        b.methods.put("RMCaptureGetSubItems", p -> b.signedIn(p, u -> BackEnd.rows(b.find("captureSubItem", "type", p.get("sType")), "id", "name")));
        b.methods.put("RMCaptureGetItemsSearch", p -> b.signedIn(p, u -> {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> entity : entities(b, u.get("dbid"), p.get("sType"), p.get("tenantsToInclude"))) {
                if (entity.get("name").toUpperCase().contains(p.get("sSearch").toUpperCase())) {
                    found.add(entity);
                }
            }
            return BackEnd.rows(found, "id", "name", "data1", "data2");
        }));
        b.methods.put("RMCaptureUploadFileV2", p -> b.signedIn(p, u -> {
            Map<String, String> record = null;
            for (Map<String, String> entity : entities(b, u.get("dbid"), p.get("type"), null)) {
                if (entity.get("id").equals(p.get("item"))) {
                    record = entity;
                }
            }
            if (record == null || b.first("captureSubItem", "type", p.get("type"), "id", p.get("subItem")) == null) {
                return BackEnd.error("Unknown record " + p.get("type") + " " + p.get("item") + " / " + p.get("subItem") + ".");
            }
            String note = BackEnd.htmlDecode(p.get("otherData"));
            b.insert("captureFile", "dbid", u.get("dbid"), "type", p.get("type"), "item", p.get("item"), "subItem", p.get("subItem"),
                    "note", note, "data", p.get("fileData"), "username", u.get("username"));
            if ("HIST".equals(p.get("subItem"))) {
                b.insert("historyNote", "dbid", u.get("dbid"), "type", p.get("type"), "item", p.get("item"),
                        "categoryID", p.get("historyNoteCategoryID"), "text", note, "username", u.get("username"));
            }
            return BackEnd.fields("type", "SUCCESS", "message", "Picture attached to " + record.get("name") + ".");
        }));
    }

    /**
     * The records of a type as search rows {id,name,data1,data2}: properties (city, street), units
     * (property, street), tenants (unit, property) whose tenancy (1 past, 2 current, 4 future) is in
     * the tenantsToInclude mask (all when not sent).
     */
    static List<Map<String, String>> entities(BackEnd b, String dbid, String type, String tenantsToInclude) {
        int mask = tenantsToInclude == null || tenantsToInclude.isEmpty() ? 7 : Integer.parseInt(tenantsToInclude);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> property : b.find("property", "dbid", dbid)) {
            if ("PROP".equals(type)) {
                found.add(entity(property.get("id"), property.get("name"), property.get("city"), property.get("street")));
            }
            for (Map<String, String> unit : b.find("unit", "propID", property.get("id"))) {
                if ("UNIT".equals(type)) {
                    found.add(entity(unit.get("id"), unit.get("name"), property.get("name"), unit.get("street")));
                }
                for (Map<String, String> customer : b.find("customer", "dbid", dbid, "unitID", unit.get("id"))) {
                    if ("CUST".equals(type) && (Integer.parseInt(customer.getOrDefault("tenancy", "2")) & mask) != 0) {
                        found.add(entity(customer.get("id"), customer.get("name"), unit.get("name"), property.get("name")));
                    }
                }
            }
        }
        return found;
    }

    static Map<String, String> entity(String... values) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", values[0]);
        row.put("name", values[1]);
        row.put("data1", values[2]);
        row.put("data2", values[3]);
        return row;
    }
}
