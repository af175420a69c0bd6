/*
 * Reports whether a column exists by selecting it with LIMIT 1; a missing column or table throws
 * SQLException on the query and gives false.
 */
package app.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SqlColumnChecker {
    public static boolean hasColumn(SQLiteDatabase dataBase, String columnName, String tableName) {
        try {
            dataBase.rawQuery("SELECT " + columnName + " FROM " + tableName + " LIMIT 1", null).close();
        } catch (SQLException e) {
            return false;
        }
        return true;
    }
}
