// Stand-in for the cached rowset API's type mapping: own code written from its callers. It writes a
// column value in its XML Schema form.
package weblogic.jdbc.rowset;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Base64;

/**
 * Turns a column value into XML Schema text by its SQL type. Dates and times are formatted, a
 * timestamp keeps any nonzero fraction (500000000 nanos gives ".5"), binary data becomes Base64,
 * and other values use toString.
 */
public class TypeMapper {
    public static String getXMLValue(int sqlType, Object value) throws IOException, SQLException {
        switch (sqlType) {
        case Types.DATE:
            return new SimpleDateFormat("yyyy-MM-dd").format(value);
        case Types.TIME:
            return new SimpleDateFormat("HH:mm:ss").format(value);
        case Types.TIMESTAMP:
            String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(value);
            int nanos = value instanceof Timestamp ? ((Timestamp) value).getNanos() : 0;
            return 0 == nanos ? s : s + new BigDecimal(nanos).movePointLeft(9).stripTrailingZeros().toPlainString().substring(1);
        case Types.BOOLEAN:
        case Types.BIT:
            return String.valueOf(value instanceof Number ? 0 != ((Number) value).intValue() : Boolean.parseBoolean(value.toString()));
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return Base64.getEncoder().encodeToString((byte[]) value);
        case Types.CLOB:
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        case Types.BLOB:
            return Base64.getEncoder().encodeToString(((Blob) value).getBytes(1, (int) ((Blob) value).length()));
        default:
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
    }
}
