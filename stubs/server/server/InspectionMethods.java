// Stand-in for the back end's inspection methods that InspectionWebService calls: statuses, types,
// the unassigned and the caller's inspections with meters, rooms and items, claim, status change, submit,
// media, e-mail report, templates, units with addresses and customers' phones, all over BackEnd's store.
package server;

import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;


class InspectionMethods {

    static final String[] ITEM_STATUS = {"itemStatusID", "itemStatusName", "itemStatusOrder", "itemStatusIsActionItem", "itemStatusIsSevere"};
    static final String CLOSED = "5";

    static void register(BackEnd b) {
        b.methods.put("InspectionGetItemStatuses", p -> b.signedIn(p, u -> BackEnd.rows(b.find("itemStatus", "dbid", u.get("dbid")), ITEM_STATUS)));
        b.methods.put("InspectionGetAreaItemStatuses", p -> b.signedIn(p, u -> BackEnd.rows(b.find("itemStatus", "dbid", u.get("dbid"), "area", p.get("itemID")), ITEM_STATUS)
                .replace("Row>", "InspectionItemStatus>")));
        b.methods.put("InspectionGetStatuses", p -> b.signedIn(p, u -> BackEnd.rows(b.find("inspectionStatus", "dbid", u.get("dbid")), "statusID", "statusName", "statusOrder")));
        b.methods.put("InspectionGetTypes", p -> b.signedIn(p, u -> BackEnd.rows(b.find("inspectionType", "dbid", u.get("dbid")), "statusID", "statusName")));
        b.methods.put("InspectionGetList", p -> b.signedIn(p, u -> list(b, u, "")));
        b.methods.put("InspectionGetFullList", p -> b.signedIn(p, u -> list(b, u, u.get("userid"))));
        b.methods.put("InspectionGetInspection", p -> b.signedIn(p, u -> {
            Map<String, String> inspection = b.first("inspection", "dbid", u.get("dbid"), "id", p.get("inspectionID"));
            return inspection == null ? "" : "<Row>" + row(b, inspection, true) + "</Row>";
        }));
        b.methods.put("InspectionClaimUnassigned", p -> b.signedIn(p, u -> {
            Map<String, String> inspection = b.first("inspection", "dbid", u.get("dbid"), "id", p.get("inspectionID"));
            if (inspection == null || !"".equals(inspection.get("inspectorID"))) {
                return BackEnd.error("The inspection is no longer unassigned.");
            }
            inspection.put("inspectorID", u.get("userid"));
            return BackEnd.status("Inspection " + inspection.get("id") + " is assigned to " + u.get("name") + ".");
        }));
        b.methods.put("InspectionUpdateStatus", p -> b.signedIn(p, u -> {
            Map<String, String> inspection = b.first("inspection", "dbid", u.get("dbid"), "id", p.get("inspectionID"));
            if (inspection == null || b.first("inspectionStatus", "dbid", u.get("dbid"), "statusID", p.get("statusID")) == null) {
                return BackEnd.error("Unknown inspection or status.");
            }
            inspection.put("statusID", p.get("statusID"));
            return BackEnd.status("Status updated.");
        }));
        b.methods.put("InspectionSubmit", p -> b.signedIn(p, u -> submit(b, u, p)));
        b.methods.put("InspectionSaveImageWithFileName", p -> b.signedIn(p, u -> {
            Map<String, String> inspection = b.first("inspection", "dbid", u.get("dbid"), "id", p.get("inspectionID"));
            if (inspection == null) {
                return BackEnd.error("Unknown inspection " + p.get("inspectionID") + ".");
            }
            String item = "0";
            if (item(b, inspection.get("id"), p.get("itemID")) != null) {
                item = p.get("itemID");
            } else if (p.get("directive").lastIndexOf('-') > 0) {
                String directive = p.get("directive");
                for (Map<String, String> room : b.find("inspectionRoom", "inspectionID", inspection.get("id"), "roomName", directive.substring(0, directive.lastIndexOf('-')))) {
                    for (Map<String, String> found : b.find("inspectionItem", "roomID", room.get("id"), "itemOrder", directive.substring(directive.lastIndexOf('-') + 1))) {
                        item = found.get("id");
                    }
                }
            }
            b.insert("inspectionMedia", "inspectionID", inspection.get("id"), "itemID", item, "fileName", p.get("fileName"),
                    "data", Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(p.get("picData"))));
            return BackEnd.status("Image saved.");
        }));
        b.methods.put("InspectionEmailReport", p -> b.signedIn(p, u -> {
            Map<String, String> inspection = b.first("inspection", "dbid", u.get("dbid"), "id", p.get("inspectionID"));
            if (inspection == null) {
                return BackEnd.error("Unknown inspection " + p.get("inspectionID") + ".");
            }
            Map<String, String> customer = b.first("customer", "id", inspection.get("custID"));
            Map<String, String> property = b.first("property", "id", inspection.get("propID"));
            b.insert("inspectionOutbox", "inspectionID", inspection.get("id"),
                    "tenant", "true".equals(p.get("sendToTenant")) ? value(customer, "email") : "",
                    "owner", "true".equals(p.get("sendToOwner")) ? value(property, "ownerEmail") : "",
                    "other", p.get("otherEmailAddress"));
            return BackEnd.status("The report is queued for e-mail.");
        }));
        b.methods.put("InspectionGetTemplateList", p -> b.signedIn(p, u -> BackEnd.rows(b.find("template", "dbid", u.get("dbid")), "recID", "name")));
        b.methods.put("InspectionGetTemplate", p -> b.signedIn(p, u -> b.first("template", "dbid", u.get("dbid"), "recID", p.get("templateid")) == null
                ? BackEnd.error("Unknown template " + p.get("templateid") + ".")
                : "<Row><inspectionRooms>" + rooms(b, "templateID", p.get("templateid"), "") + "</inspectionRooms></Row>"));
        b.methods.put("InspectionGetCustomerPhone", p -> b.signedIn(p, u -> BackEnd.rows(b.find("customer", "dbid", u.get("dbid"), "id", p.get("customerID")), "PrimaryPhone")));
        b.methods.put("GetUnitWithAddress", p -> b.signedIn(p, u -> BackEnd.rows(b.find("unit", "propID", p.get("propID")), "id", "name", "street", "street2", "city", "state", "zip")));
    }

    /** Open inspections of the db assigned to the given user id, or unassigned ones for "": full rows for a user, flat ones otherwise. */
    static String list(BackEnd b, Map<String, String> user, String inspectorId) {
        StringBuilder s = new StringBuilder();
        for (Map<String, String> inspection : b.find("inspection", "dbid", user.get("dbid"), "inspectorID", inspectorId)) {
            if (!CLOSED.equals(inspection.get("statusID"))) {
                s.append("<Row>").append(row(b, inspection, !inspectorId.isEmpty())).append("</Row>");
            }
        }
        return s.toString();
    }

    static String value(Map<String, String> row, String name) {
        return row == null ? null : row.get(name);
    }

    static String row(BackEnd b, Map<String, String> inspection, boolean full) {
        String dbid = inspection.get("dbid");
        Map<String, String> unit = b.first("unit", "id", inspection.get("unitID"));
        Map<String, String> customer = b.first("customer", "id", inspection.get("custID"));
        String s = BackEnd.fields("id", inspection.get("id"), "title", inspection.get("title"), "notes", inspection.get("notes"),
                "customer", value(customer, "name"), "date", inspection.get("date"),
                "statusid", inspection.get("statusID"), "statusname", value(b.first("inspectionStatus", "dbid", dbid, "statusID", inspection.get("statusID")), "statusName"),
                "typeid", inspection.get("typeID"), "typename", value(b.first("inspectionType", "dbid", dbid, "statusID", inspection.get("typeID")), "statusName"),
                "inspector", value(b.first("user", "dbid", dbid, "userid", inspection.get("inspectorID")), "name"),
                "phone", value(customer, "PrimaryPhone"), "email", full ? value(customer, "email") : null,
                "propID", inspection.get("propID"), "property", value(b.first("property", "id", inspection.get("propID")), "name"),
                "unitID", inspection.get("unitID"), "unit", value(unit, "name"),
                "street", value(unit, "street"), "city", value(unit, "city"), "state", value(unit, "state"), "zip", value(unit, "zip"));
        if (!full) {
            return s;
        }
        StringBuilder utils = new StringBuilder();
        for (Map<String, String> meter : b.find("meter", "unitID", inspection.get("unitID"))) {
            Map<String, String> previous = null, current = null;
            for (Map<String, String> reading : b.find("meterReading", "meterID", meter.get("id"))) {
                if (reading.get("inspectionID").equals(inspection.get("id"))) {
                    current = reading;
                } else {
                    previous = reading;
                }
            }
            utils.append("<Util>").append(BackEnd.fields("inspectionID", inspection.get("id"), "unitID", meter.get("unitID"),
                    "utilID", meter.get("utilID"), "utilName", meter.get("utilName"), "meterID", meter.get("id"), "meterName", meter.get("name"),
                    "prevRead", value(previous, "read"), "prevDate", value(previous, "date"),
                    "currRead", value(current, "read"), "currDate", value(current, "date"))).append("</Util>");
        }
        return s + (utils.length() > 0 ? "<inspectionUtils>" + utils + "</inspectionUtils>" : "")
                + "<inspectionRooms>" + rooms(b, "inspectionID", inspection.get("id"), utils.length() > 0 ? "Utilities" : "") + "</inspectionRooms>";
    }

    /**
     * The rooms of an inspection or template with their items and status options, then the app's
     * utilities area ("B", when named) and its review area ("C").
     */
    static String rooms(BackEnd b, String owner, String ownerId, String utilities) {
        StringBuilder s = new StringBuilder();
        for (Map<String, String> room : b.find("inspectionRoom", owner, ownerId)) {
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (Map<String, String> item : b.find("inspectionItem", "roomID", room.get("id"))) {
                StringBuilder options = new StringBuilder();
                for (Map<String, String> option : b.find("itemOption", "itemID", item.get("id"))) {
                    Map<String, String> status = b.first("itemStatus", "itemStatusID", option.get("itemStatusID"));
                    options.append("<Option>").append(BackEnd.fields("itemStatusItemID", item.get("id"), "itemStatusID", status.get("itemStatusID"),
                            "itemStatusName", status.get("itemStatusName"), "itemStatusOrder", status.get("itemStatusOrder"),
                            "itemStatusIsActionItem", status.get("itemStatusIsActionItem"), "itemStatusIsSevere", status.get("itemStatusIsSevere"))).append("</Option>");
                }
                items.append("<Item>").append(BackEnd.fields("InspectionRoomID", room.get("id"), "itemID", item.get("id"), "itemName", item.get("itemName"),
                        "itemStatus", item.get("itemStatus"), "itemNotes", item.get("itemNotes"), "itemOrder", item.get("itemOrder")))
                        .append(options.length() > 0 ? "<itemOptions>" + options + "</itemOptions>" : "").append("</Item>");
                count++;
            }
            s.append("<Room>").append(BackEnd.fields("inspectionID", room.get("inspectionID"), "roomID", room.get("id"), "roomName", room.get("roomName"),
                    "roomItems", count + " items", "roomSort", room.get("roomSort")))
                    .append(items.length() > 0 ? "<roomItemDetail>" + items + "</roomItemDetail>" : "").append("</Room>");
        }
        String inspectionId = owner.equals("inspectionID") ? ownerId : null;
        if (!utilities.isEmpty()) {
            s.append("<Room>").append(BackEnd.fields("inspectionID", inspectionId, "roomID", "B", "roomName", utilities, "roomSort", "Y")).append("</Room>");
        }
        return s.append("<Room>").append(BackEnd.fields("inspectionID", inspectionId, "roomID", "C", "roomName", "Review / Complete", "roomSort", "Z"))
                .append("</Room>").toString();
    }

    static Map<String, String> item(BackEnd b, String inspectionId, String itemId) {
        Map<String, String> item = b.first("inspectionItem", "id", itemId);
        return item != null && b.first("inspectionRoom", "id", item.get("roomID"), "inspectionID", inspectionId) != null ? item : null;
    }

    static Map<String, String> add(BackEnd b, String table, String... pairs) {
        b.insert(table, pairs);
        return b.tables.get(table).get(b.tables.get(table).size() - 1);
    }

    static String nextId(BackEnd b, String table) {
        int max = 0;
        for (Map<String, String> row : b.find(table)) {
            max = Math.max(max, Integer.parseInt(row.get("id")));
        }
        return String.valueOf(max + 1);
    }

    static String text(Element parent, String name) {
        for (Element child : BackEnd.children(parent)) {
            if (child.getTagName().equals(name)) {
                return child.getTextContent().trim();
            }
        }
        return "";
    }

    /** Creates (ID 0) or updates the inspection from the inputXML that InspectionWebService.submitInspection sends and returns its id as recID. */
    static String submit(BackEnd b, Map<String, String> user, Map<String, String> p) {
        Element doc = BackEnd.parseInput(p.get("inputXML"));
        if (doc == null) {
            return BackEnd.error("The inspection data could not be read.");
        }
        Map<String, String> inspection = b.first("inspection", "dbid", user.get("dbid"), "id", text(doc, "ID"));
        if (inspection == null) {
            if (!"0".equals(text(doc, "ID"))) {
                return BackEnd.error("Unknown inspection " + text(doc, "ID") + ".");
            }
            inspection = add(b, "inspection", "id", nextId(b, "inspection"), "dbid", user.get("dbid"), "inspectorID", user.get("userid"), "statusID", "1",
                    "date", new SimpleDateFormat("MM/dd/yyyy").format(new Date()), "custID", "0");
        }
        inspection.put("notes", text(doc, "Notes"));
        inspection.put("propID", text(doc, "propID"));
        inspection.put("unitID", text(doc, "unitID"));
        if (!"0".equals(text(doc, "custID"))) {
            inspection.put("custID", text(doc, "custID"));
        }
        inspection.put("typeID", text(doc, "typeID"));
        inspection.put("title", text(doc, "InspName"));
        inspection.put("issueGroup", text(doc, "IssueGroup"));
        inspection.put("signature", p.get("signaturePic"));
        inspection.put("custSignature", p.get("custSignaturePic"));
        String id = inspection.get("id");

        for (Element util : BackEnd.children((Element) doc.getElementsByTagName("Utils").item(0))) {
            b.remove("meterReading", "meterID", text(util, "MeterID"), "inspectionID", id);
            if (!text(util, "CurrRead").isEmpty()) {
                b.insert("meterReading", "meterID", text(util, "MeterID"), "inspectionID", id, "read", text(util, "CurrRead"), "date", text(util, "CurrDate"));
            }
        }
        List<Map<String, String>> keptRooms = new ArrayList<>(), keptItems = new ArrayList<>();
        for (Element roomXml : BackEnd.children((Element) doc.getElementsByTagName("Rooms").item(0))) {
            if (text(roomXml, "RoomID").matches("[ABC]")) {
                continue;
            }
            Map<String, String> room = b.first("inspectionRoom", "id", text(roomXml, "RoomID"), "inspectionID", id);
            if (room == null) {
                room = add(b, "inspectionRoom", "id", nextId(b, "inspectionRoom"), "inspectionID", id);
            }
            room.put("roomName", text(roomXml, "RoomName"));
            keptRooms.add(room);
            for (Element itemXml : BackEnd.children(roomXml)) {
                if (!itemXml.getTagName().equals("Item")) {
                    continue;
                }
                Map<String, String> item = item(b, id, text(itemXml, "ItemID"));
                if (item == null) {
                    item = add(b, "inspectionItem", "id", nextId(b, "inspectionItem"));
                }
                String directive = text(itemXml, "directive");
                room.put("roomSort", directive.substring(0, directive.lastIndexOf('-')));
                item.put("roomID", room.get("id"));
                item.put("itemName", text(itemXml, "ItemName"));
                item.put("itemStatus", text(itemXml, "ItemStatus"));
                item.put("itemNotes", text(itemXml, "ItemNote"));
                item.put("itemOrder", directive.substring(directive.lastIndexOf('-') + 1));
                keptItems.add(item);
                b.remove("itemIssue", "itemID", item.get("id"));
                for (Element issue : BackEnd.children(itemXml)) {
                    if (issue.getTagName().equals("Issue")) {
                        b.insert("itemIssue", "itemID", item.get("id"), "title", text(issue, "title"), "desc", text(issue, "desc"), "linkImg", text(issue, "linkImg"));
                    }
                }
            }
        }
        for (Map<String, String> room : b.find("inspectionRoom", "inspectionID", id)) {
            b.tables.get("inspectionItem").removeIf(item -> item.get("roomID").equals(room.get("id")) && !keptItems.contains(item));
        }
        b.tables.get("inspectionRoom").removeIf(room -> id.equals(room.get("inspectionID")) && !keptRooms.contains(room));
        return BackEnd.fields("type", "OK", "message", "Inspection saved.", "recID", id);
    }
}
