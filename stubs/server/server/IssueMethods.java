// Stand-in for the back end's service-issue methods that RmWebService calls: lookups,
// the issue list and full issues with links, user fields, history notes and parts & labor, the searchXML
// filter, the inputXML update, file and image uploads, tech check-in/out and hours, over BackEnd's store.
package server;

import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;


class IssueMethods {

    static final String STORED = "yyyy/MM/dd HH:mm:ss";
    /** History notes keep the app's own note date form, which its date picker reads back. */
    static final String NOTE = "MM/dd/yyyy hh:mm a";
    static final String[] UDF = {"udfID", "udfName", "udfType", "udfRequired", "udfCombo", "udfDecimals", "udfOrder", "udfValue"};
    static final String[] LINK_TYPES = {"", "Tenant", "Unit", "Property"};

    static void register(BackEnd b) {
        b.methods.put("IssueGetUDFs", p -> b.signedIn(p, u -> BackEnd.rows(b.find("udf", "dbid", u.get("dbid")), UDF)));
        b.methods.put("IssueGetStatuses", p -> b.signedIn(p, u -> BackEnd.rows(b.find("issueStatus", "dbid", u.get("dbid")), "statusID", "name")));
        b.methods.put("IssueGetLevels", p -> b.signedIn(p, u -> BackEnd.rows(b.find("issueLevel", "dbid", u.get("dbid")), "levelID", "name")));
        b.methods.put("IssueGetCategories", p -> b.signedIn(p, u -> BackEnd.rows(b.find("issueCategory", "dbid", u.get("dbid")), "catID", "name")));
        b.methods.put("IssueGetPLItems", p -> b.signedIn(p, u -> BackEnd.rows(b.find("plItem", "dbid", u.get("dbid")), "itemID", "name", "description", "price", "cost")));
        b.methods.put("IssueGetIDData", p -> b.signedIn(p, u -> idData(b, u, p.get("mode"), p.get("input"))));
        b.methods.put("IssueGetList", p -> b.signedIn(p, u -> list(b, u, p.get("searchXML"), false)));
        b.methods.put("IssueGetFull", p -> b.signedIn(p, u -> {
            if (toInt(p.get("issueID")) > 0) {
                Map<String, String> issue = b.first("issue", "dbid", u.get("dbid"), "id", p.get("issueID"));
                return issue == null ? "" : "<Row>" + row(b, issue, true) + "</Row>";
            }
            return list(b, u, p.get("searchXML"), true);
        }));
        b.methods.put("DownloadFileString", p -> b.signedIn(p, u -> {
            Map<String, String> file = b.first("file", "key", p.get("FName"));
            return file == null ? BackEnd.error("Unknown file " + p.get("FName") + ".") : BackEnd.fields("type", "OK", "name", file.get("data"));
        }));
        b.methods.put("IssueGetLinkItems", p -> b.signedIn(p, u -> linkItems(b, u, p.get("sType"), p.get("sSearch").toLowerCase())));
        b.methods.put("IssueGetAutoLinkItems", p -> b.signedIn(p, u -> {
            StringBuilder s = new StringBuilder();
            Map<String, String> unit = b.first("unit", "id", "1".equals(p.get("sType"))
                    ? InspectionMethods.value(b.first("customer", "id", p.get("sParentID")), "unitID") : p.get("sParentID"));
            if (unit != null) {
                if ("1".equals(p.get("sType"))) {
                    s.append(autoLink(b, "2", unit.get("id")));
                } else {
                    for (Map<String, String> tenant : b.find("customer", "unitID", unit.get("id"))) {
                        if (current(tenant)) {
                            s.append(autoLink(b, "1", tenant.get("id")));
                        }
                    }
                }
                s.append(autoLink(b, "3", unit.get("propID")));
            }
            return s.toString();
        }));
        b.methods.put("IssueSubmitWithSignatureUpdated", p -> b.signedIn(p, u -> submit(b, u, p)));
        b.methods.put("IssueSaveHistoryImageWithFileName", p -> b.signedIn(p, u -> {
            Map<String, String> issue = b.first("issue", "dbid", u.get("dbid"), "id", p.get("issueID"));
            if (issue == null) {
                return BackEnd.error("Unknown issue " + p.get("issueID") + ".");
            }
            Map<String, String> note = b.first("issueNote", "issueID", issue.get("id"), "id", p.get("noteID"));
            if (note == null) {
                note = InspectionMethods.add(b, "issueNote", "id", InspectionMethods.nextId(b, "issueNote"), "issueID", issue.get("id"),
                        "notedate", date(p.get("noteDate"), NOTE), "categoryID", p.get("noteCategory"), "regarding", p.get("noteRegarding"), "username", u.get("name"));
            }
            note.put("filename", file(b, p.get("fileName"), p.get("picData")));
            return BackEnd.status("Image saved.");
        }));
        b.methods.put("IssueSaveUDFImageWithFileName", p -> b.signedIn(p, u -> {
            Map<String, String> issue = b.first("issue", "dbid", u.get("dbid"), "id", p.get("issueID"));
            if (issue == null) {
                return BackEnd.error("Unknown issue " + p.get("issueID") + ".");
            }
            b.remove("issueUdf", "issueID", issue.get("id"), "udfID", p.get("udfID"));
            b.insert("issueUdf", "issueID", issue.get("id"), "udfID", p.get("udfID"), "udfValue", file(b, p.get("fileName"), p.get("picData")));
            return BackEnd.status("Image saved.");
        }));
        b.methods.put("TechCheckIn", p -> b.signedIn(p, u -> {
            Map<String, String> issue = b.first("issue", "dbid", u.get("dbid"), "id", p.get("issueID"));
            if (issue == null || b.first("checkIn", "issueID", p.get("issueID"), "userid", u.get("userid")) != null) {
                return BackEnd.error("Unable to check in to issue " + p.get("issueID") + ".");
            }
            b.insert("checkIn", "issueID", issue.get("id"), "userid", u.get("userid"), "start", String.valueOf(System.currentTimeMillis()),
                    "latitude", p.get("latitude"), "longitude", p.get("longitude"));
            issue.put("CurrentlyCheckedIn", "true");
            return BackEnd.status("Checked in.");
        }));
        b.methods.put("TechCheckOut", p -> b.signedIn(p, u -> {
            Map<String, String> checkIn = b.first("checkIn", "issueID", p.get("issueID"), "userid", u.get("userid"));
            if (checkIn == null) {
                return BackEnd.error("Not checked in to issue " + p.get("issueID") + ".");
            }
            b.tables.get("checkIn").remove(checkIn);
            Map<String, String> issue = b.first("issue", "dbid", u.get("dbid"), "id", p.get("issueID"));
            double hours = (System.currentTimeMillis() - Long.parseLong(checkIn.get("start"))) / 3600000.0;
            issue.put("hours", String.valueOf(toDouble(issue.get("hours")) + hours));
            issue.put("CurrentlyCheckedIn", "false");
            return BackEnd.status("Checked out.");
        }));
        b.methods.put("GetIssueHours", p -> b.signedIn(p, u -> {
            Map<String, String> issue = b.first("issue", "dbid", u.get("dbid"), "id", p.get("issueID"));
            return issue == null ? BackEnd.error("Unknown issue " + p.get("issueID") + ".") : BackEnd.status(String.valueOf(toDouble(issue.get("hours"))));
        }));
    }

    /** An empty or unreadable number is 0. */
    static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The {recID,name} rows of a lookup mode. */
    static String idData(BackEnd b, Map<String, String> user, String mode, String input) {
        String dbid = user.get("dbid");
        List<Map<String, String>> rows = new ArrayList<>();
        if ("PROJECTS".equals(mode) || "VENDORS".equals(mode) || "HISTCATEGORIES".equals(mode)) {
            return BackEnd.rows(b.find(mode.toLowerCase(), "dbid", dbid), "recID", "name");
        } else if ("USERS".equals(mode)) {
            for (Map<String, String> u : b.find("user", "dbid", dbid)) {
                rows.add(Map.of("recID", u.get("userid"), "name", u.get("name")));
            }
        } else if ("PROP".equals(mode)) {
            for (Map<String, String> property : b.find("property", "dbid", dbid)) {
                rows.add(Map.of("recID", property.get("id"), "name", property.get("name")));
            }
        } else if ("UNIT".equals(mode)) {
            for (Map<String, String> unit : b.find("unit", "propID", input)) {
                rows.add(Map.of("recID", unit.get("id"), "name", unit.get("name")));
            }
        } else if ("CUSTFORUNIT".equals(mode)) {
            for (Map<String, String> customer : b.find("customer", "dbid", dbid, "unitID", input)) {
                rows.add(Map.of("recID", customer.get("id"), "name", customer.get("name")));
            }
        } else {
            return BackEnd.error("Unknown mode " + mode + ".");
        }
        return BackEnd.rows(rows, "recID", "name");
    }

    /** A linked entity by type (1 tenant, 2 unit, 3 property): {name, phone, unit, property, address}. */
    static String[] entity(BackEnd b, String type, String id) {
        Map<String, String> customer = "1".equals(type) ? b.first("customer", "id", id) : null;
        Map<String, String> unit = "2".equals(type) ? b.first("unit", "id", id) : b.first("unit", "id", InspectionMethods.value(customer, "unitID"));
        Map<String, String> property = b.first("property", "id", "3".equals(type) ? id : InspectionMethods.value(unit, "propID"));
        String name = "1".equals(type) ? InspectionMethods.value(customer, "name") : "2".equals(type) ? InspectionMethods.value(unit, "name") : InspectionMethods.value(property, "name");
        String address = unit == null ? "" : unit.get("street") + ", " + unit.get("city") + ", " + unit.get("state") + " " + unit.get("zip");
        return new String[] {name, InspectionMethods.value(customer, "PrimaryPhone"), InspectionMethods.value(unit, "name"),
                InspectionMethods.value(property, "id"), InspectionMethods.value(property, "name"), address};
    }

    static String autoLink(BackEnd b, String type, String id) {
        String[] e = entity(b, type, id);
        return "<Row>" + BackEnd.fields("linktype", type, "id", id, "name", e[0], "propid", e[3], "propname", e[4], "data2", e[4], "address", e[5]) + "</Row>";
    }

    /** A tenant's tenancy: 1 past, 2 current (also when unmarked), 4 future. */
    static boolean current(Map<String, String> customer) {
        return "2".equals(customer.getOrDefault("tenancy", "2"));
    }

    /** Current tenants, past or future ones, properties or units whose name holds the text. */
    static String linkItems(BackEnd b, Map<String, String> user, String type, String search) {
        StringBuilder s = new StringBuilder();
        String kind = "PROP".equals(type) ? "3" : "UNIT".equals(type) ? "2" : "1";
        List<Map<String, String>> found = "3".equals(kind) ? b.find("property", "dbid", user.get("dbid"))
                : "2".equals(kind) ? b.find("unit") : b.find("customer", "dbid", user.get("dbid"));
        for (Map<String, String> row : found) {
            String[] e = entity(b, kind, row.get("id"));
            if (e[3] == null || !e[0].toLowerCase().contains(search) || "1".equals(kind) && "CURRCUST".equals(type) != current(row)
                    || "2".equals(kind) && !user.get("dbid").equals(InspectionMethods.value(b.first("property", "id", e[3]), "dbid"))) {
                continue;
            }
            s.append("<Row>").append(BackEnd.fields("name", e[0], "id", row.get("id"), "data1", "3".equals(kind) ? row.get("city") : e[2],
                    "data2", e[4], "data3", e[1], "propid", e[3], "propname", e[4], "address", e[5])).append("</Row>");
        }
        return s.toString();
    }

    /** The tag's text in the searchXML document, trimmed ("" when absent). */
    static String tag(String xml, String name) {
        int start = xml.indexOf("<" + name + ">"), end = xml.indexOf("</" + name + ">");
        return start < 0 || end < start ? "" : BackEnd.htmlDecode(xml.substring(start + name.length() + 2, end)).trim();
    }

    /** The issues that pass the searchXML filter that RmWebService sends with a list request; closed ones only under a status filter. */
    static String list(BackEnd b, Map<String, String> user, String searchXml, boolean full) {
        String xml = BackEnd.htmlDecode(searchXml == null ? "" : searchXml);
        String text = (tag(xml, "searchText") + tag(xml, "Search")).toLowerCase();
        String[][] ids = {{"Status", "statusID"}, {"Category", "categoryID"}, {"Assigned", "assignedToID"}, {"Priority", "priorityID"}, {"Vendor", "vendorID"}};
        List<String> properties = List.of(tag(xml, "Property").split(" *, *"));
        StringBuilder s = new StringBuilder();
        for (Map<String, String> issue : b.find("issue", "dbid", user.get("dbid"))) {
            boolean match = !"1".equals(issue.get("closed")) || toInt(tag(xml, "Status")) > 0;
            for (String[] id : ids) {
                match &= toInt(tag(xml, id[0])) <= 0 || tag(xml, id[0]).equals(issue.get(id[1]));
            }
            String names = issue.get("id") + " " + issue.get("title") + " " + issue.get("description");
            boolean inProperty = properties.get(0).isEmpty();
            for (Map<String, String> link : b.find("issueLink", "issueID", issue.get("id"))) {
                String[] e = entity(b, link.get("linkTypeID"), link.get("linkAccount"));
                names += " " + e[0];
                inProperty |= properties.contains(e[3]);
            }
            if (match && inProperty && names.toLowerCase().contains(text)) {
                s.append("<Row>").append(row(b, issue, full)).append("</Row>");
            }
        }
        return s.toString();
    }

    static String name(BackEnd b, String table, String key, String id) {
        Map<String, String> row = b.first(table, key, id);
        return row == null ? "<Unassigned>" : row.get("name");
    }

    /** An issue row; a full one carries its links, user fields, notes and parts & labor, the list one its links. */
    static String row(BackEnd b, Map<String, String> issue, boolean full) {
        String dbid = issue.get("dbid"), id = issue.get("id");
        StringBuilder links = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (Map<String, String> link : b.find("issueLink", "issueID", id)) {
            String[] e = entity(b, link.get("linkTypeID"), link.get("linkAccount"));
            names.add(e[0]);
            links.append("<Link>").append(BackEnd.fields("linkID", link.get("id"), "linkAccount", link.get("linkAccount"), "linkName", e[0],
                    "linkTypeID", link.get("linkTypeID"), "linkType", LINK_TYPES[toInt(link.get("linkTypeID"))], "linkOrder", link.get("linkOrder"),
                    "linkPropID", e[3], "linkPropName", e[4], "linkAddress", e[5], "primaryPhoneNumber", e[1], "name", e[4])).append("</Link>");
        }
        String s = BackEnd.fields("issueID", id, "title", issue.get("title"), "description", issue.get("description"), "resolution", issue.get("resolution"),
                "hours", String.valueOf(toDouble(issue.get("hours"))), "openDate", issue.get("openDate"), "dueDate", issue.get("dueDate"),
                "createdBy", issue.get("createdBy"), "createdDate", issue.get("createdDate"),
                "assignedTo", name(b, "user", "userid", issue.get("assignedToID")), "assignedToID", issue.get("assignedToID"),
                "category", name(b, "issueCategory", "catID", issue.get("categoryID")), "categoryID", issue.get("categoryID"),
                "priority", name(b, "issueLevel", "levelID", issue.get("priorityID")), "priorityID", issue.get("priorityID"),
                "status", name(b, "issueStatus", "statusID", issue.get("statusID")), "statusID", issue.get("statusID"),
                "project", name(b, "projects", "recID", issue.get("projectID")), "projectID", issue.get("projectID"),
                "vendor", name(b, "vendors", "recID", issue.get("vendorID")), "vendorID", issue.get("vendorID"),
                "concurID", issue.get("concurID"), "closed", issue.get("closed"), "linklist", String.join(", ", names),
                "CurrentlyCheckedIn", issue.get("CurrentlyCheckedIn"), "isAllowedToEnter", issue.get("isAllowedToEnter"), "hasPets", issue.get("hasPets"),
                "isSignatureOnFile", issue.get("isSignatureOnFile"), "SignatureFileID", issue.get("SignatureFileID"));
        if (!full) {
            return s + (links.length() > 0 ? "<Links>" + links + "</Links>" : "");
        }
        StringBuilder udfs = new StringBuilder(), notes = new StringBuilder(), pls = new StringBuilder();
        for (Map<String, String> udf : b.find("udf", "dbid", dbid)) {
            Map<String, String> value = b.first("issueUdf", "issueID", id, "udfID", udf.get("udfID"));
            udfs.append("<UDF>").append(BackEnd.fields("udfID", udf.get("udfID"), "udfName", udf.get("udfName"), "udfType", udf.get("udfType"),
                    "udfRequired", udf.get("udfRequired"), "udfCombo", udf.get("udfCombo"), "udfDecimals", udf.get("udfDecimals"), "udfOrder", udf.get("udfOrder"),
                    "udfValue", InspectionMethods.value(value, "udfValue"))).append("</UDF>");
        }
        for (Map<String, String> note : b.find("issueNote", "issueID", id)) {
            notes.append("<Note>").append(BackEnd.fields("id", note.get("id"), "category", name(b, "histcategories", "recID", note.get("categoryID")),
                    "notedate", note.get("notedate"), "regarding", note.get("regarding"), "username", note.get("username"), "filename", note.get("filename"))).append("</Note>");
        }
        for (Map<String, String> pl : b.find("issuePL", "issueID", id)) {
            pls.append("<PL>").append(BackEnd.fields("recID", pl.get("id"), "itemID", pl.get("itemID"), "itemName", name(b, "plItem", "itemID", pl.get("itemID")),
                    "description", pl.get("description"), "quantity", pl.get("quantity"), "price", pl.get("price"), "cost", pl.get("cost"),
                    "propertyID", pl.get("propertyID"), "property", InspectionMethods.value(b.first("property", "id", pl.get("propertyID")), "name"),
                    "unitID", pl.get("unitID"), "unit", InspectionMethods.value(b.first("unit", "id", pl.get("unitID")), "name"),
                    "vendorID", pl.get("vendorID"), "vendor", InspectionMethods.value(b.first("vendors", "recID", pl.get("vendorID")), "name"),
                    "isPurchaseOrder", pl.get("isPurchaseOrder"), "isInvoiceTenant", pl.get("isInvoiceTenant"), "isVendorBill", pl.get("isVendorBill"),
                    "isOwnerBill", pl.get("isOwnerBill"))).append("</PL>");
        }
        return s + (links.length() > 0 ? "<issueLinks>" + links + "</issueLinks>" : "") + "<issueUDFs>" + udfs + "</issueUDFs>"
                + (notes.length() > 0 ? "<issueHistNotes>" + notes + "</issueHistNotes>" : "")
                + (pls.length() > 0 ? "<issuePartsLabors>" + pls + "</issuePartsLabors>" : "");
    }

    /** A date the app sends in the given form; "NULL", empty and unknown forms stay as they are. */
    static String date(String value, String form) {
        for (String pattern : new String[] {"MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy hh:mm a", STORED, "yyyy/MM/dd", "MM/dd/yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return new SimpleDateFormat(form, Locale.US).format(format.parse(value));
            } catch (Exception e) {
            }
        }
        return value;
    }

    /** Keeps the file under its (sanitised) name and gives the key the app later downloads it by. */
    static String file(BackEnd b, String fileName, String data) {
        String key = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        b.remove("file", "key", key);
        b.insert("file", "key", key, "data", Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(data)));
        return key;
    }

    /** Sets the issue field from the element unless the app sent NULL (unchanged). */
    static void set(Map<String, String> issue, String field, Element doc, String tag, boolean isDate) {
        String value = InspectionMethods.text(doc, tag);
        if (!"NULL".equals(value)) {
            issue.put(field, isDate ? date(value, STORED) : value);
        }
    }

    /** Creates (ID 0) or updates the issue from the inputXML that RmWebService.submitIssue sends and returns its number as recID. */
    static String submit(BackEnd b, Map<String, String> user, Map<String, String> p) {
        Element doc = BackEnd.parseInput(p.get("inputXML"));
        if (doc == null) {
            return BackEnd.error("The issue data could not be read.");
        }
        Map<String, String> issue = b.first("issue", "dbid", user.get("dbid"), "id", InspectionMethods.text(doc, "ID"));
        if (issue == null) {
            if (!"0".equals(InspectionMethods.text(doc, "ID"))) {
                return BackEnd.error("Unknown issue " + InspectionMethods.text(doc, "ID") + ".");
            }
            issue = InspectionMethods.add(b, "issue", "id", InspectionMethods.nextId(b, "issue"), "dbid", user.get("dbid"), "concurID", "0",
                    "createdBy", user.get("name"), "createdDate", new SimpleDateFormat(STORED, Locale.US).format(new Date()));
        }
        String[][] fields = {{"title", "Title"}, {"description", "Description"}, {"resolution", "Resolution"}, {"hours", "Hours"}, {"categoryID", "CatID"},
                {"statusID", "StatusID"}, {"assignedToID", "AssignID"}, {"priorityID", "PriorityID"}, {"vendorID", "VendorID"}, {"projectID", "ProjectID"}, {"closed", "Closed"}};
        for (String[] field : fields) {
            set(issue, field[0], doc, field[1], false);
        }
        set(issue, "openDate", doc, "OpenedDate", true);
        set(issue, "dueDate", doc, "DueDate", true);
        issue.put("concurID", String.valueOf(toInt(issue.get("concurID")) + 1));
        String id = issue.get("id");

        for (Element link : BackEnd.children((Element) doc.getElementsByTagName("Links").item(0))) {
            String type = InspectionMethods.text(link, "linktype"), account = InspectionMethods.text(link, "linkaccount"), status = InspectionMethods.text(link, "SaveStatus");
            Map<String, String> stored = b.first("issueLink", "issueID", id, "linkTypeID", type, "linkAccount", account);
            if ("3".equals(status)) {
                b.remove("issueLink", "issueID", id, "linkTypeID", type, "linkAccount", account);
            } else if (stored == null) {
                InspectionMethods.add(b, "issueLink", "id", InspectionMethods.nextId(b, "issueLink"), "issueID", id, "linkTypeID", type, "linkAccount", account,
                        "linkOrder", InspectionMethods.text(link, "order"));
            } else {
                stored.put("linkOrder", InspectionMethods.text(link, "order"));
            }
        }
        for (Element udf : BackEnd.children((Element) doc.getElementsByTagName("UDFS").item(0))) {
            b.remove("issueUdf", "issueID", id, "udfID", InspectionMethods.text(udf, "udfID"));
            b.insert("issueUdf", "issueID", id, "udfID", InspectionMethods.text(udf, "udfID"), "udfValue", InspectionMethods.text(udf, "udfValue"));
        }
        for (Element noteXml : BackEnd.children((Element) doc.getElementsByTagName("HistNotes").item(0))) {
            Map<String, String> note = b.first("issueNote", "issueID", id, "id", InspectionMethods.text(noteXml, "NoteID"));
            if (note == null) {
                note = InspectionMethods.add(b, "issueNote", "id", InspectionMethods.nextId(b, "issueNote"), "issueID", id, "username", user.get("name"));
            }
            note.put("notedate", date(InspectionMethods.text(noteXml, "Date"), NOTE));
            note.put("regarding", InspectionMethods.text(noteXml, "Regarding"));
            if (toInt(InspectionMethods.text(noteXml, "Category")) > 0) {
                note.put("categoryID", InspectionMethods.text(noteXml, "Category"));
            }
        }
        for (Element plXml : BackEnd.children((Element) doc.getElementsByTagName("PLs").item(0))) {
            Map<String, String> pl = b.first("issuePL", "issueID", id, "id", InspectionMethods.text(plXml, "PLID"));
            if ("3".equals(InspectionMethods.text(plXml, "SaveStatus"))) {
                b.remove("issuePL", "issueID", id, "id", InspectionMethods.text(plXml, "PLID"));
                continue;
            }
            if (pl == null) {
                pl = InspectionMethods.add(b, "issuePL", "id", InspectionMethods.nextId(b, "issuePL"), "issueID", id);
            }
            String[][] plFields = {{"propertyID", "PropID"}, {"unitID", "UnitID"}, {"vendorID", "VendorID"}, {"itemID", "ItemID"}, {"description", "Descr"},
                    {"quantity", "Qty"}, {"price", "Price"}, {"cost", "Cost"}};
            for (String[] field : plFields) {
                pl.put(field[0], InspectionMethods.text(plXml, field[1]));
            }
            for (String flag : new String[] {"PurchaseOrder", "InvoiceTenant", "VendorBill", "OwnerBill"}) {
                pl.put("is" + flag, "true".equals(InspectionMethods.text(plXml, "Is" + flag)) ? "1" : "0");
            }
        }
        if (p.get("signatureData") != null && !p.get("signatureData").isEmpty()) {
            issue.put("SignatureFileID", id);
            issue.put("isSignatureOnFile", "true");
            file(b, "signature_" + id + ".jpg", p.get("signatureData"));
        }
        return BackEnd.fields("type", "OK", "message", "Issue " + id + " saved.", "recID", id);
    }
}
