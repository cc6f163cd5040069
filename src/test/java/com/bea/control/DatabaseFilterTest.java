/*
 * Tests how DatabaseFilter turns a query string into SQL fragments. Each name=value or
 * name~operator=value term becomes a comparison on a quoted, upper-cased column, with its value
 * bound as a parameter. Terms are joined with AND and wrapped in WHERE, and _sort gives the ORDER
 * BY. The cases cover unknown operators, null values, IN lists, LIKE escaping, emptiness tests,
 * whole-day date ranges, a key prefix, and metadata from a result set or a database. Date parsing
 * is tested as well. Every test builds its own filter; only the metadata test touches the example
 * table.
 */
package com.bea.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.beehive.controls.system.jdbc.JdbcControl.SQLParameter;
import org.junit.jupiter.api.Test;

import com.example.Main;

class DatabaseFilterTest {

    static DatabaseFilter filter(String query) {
        DatabaseFilter f = new DatabaseFilter();
        f.parseQueryString(query);
        return f;
    }

    static List<Object> values(JdbcControl.SQLFragment fragment) {
        // Bound values are collected in parameter order, so a test can check that they line up
        // with the question marks in the SQL.
        return Arrays.stream(fragment.getParameters()).map(p -> p.value).toList();
    }

    @Test
    void comparisonsBindTheirValuesInOrder() {
        // The term with an unknown operator and the term with an empty value both disappear. Six
        // comparisons remain, and their values are bound as the strings "1" to "6". The not-equal
        // term also matches NULL, so rows without a value count as different.
        JdbcControl.SQLFragment where = filter("a=1&b~ne=2&c~lt=3&d~le=4&e~gt=5&f~ge=6&g~bogus=7&h=").getWhereClause();
        assertEquals("WHERE (\"A\" = ?) AND (\"B\" != ? OR \"B\" IS NULL) AND (\"C\" < ?) AND (\"D\" <= ?)"
            + " AND (\"E\" > ?) AND (\"F\" >= ?)", where.getSQL());
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), values(where));
        // When every term is dropped the expression degrades to 1=1, while a null query gives an
        // empty WHERE clause rather than a WHERE with nothing after it.
        assertEquals("1=1", filter("a~bogus=1").getFilterExpression().getSQL());
        assertEquals("", filter(null).getWhereClause().getSQL());
    }

    @Test
    void nullValues() {
        // Terms built by hand with no value: equality turns into IS NULL and inequality into IS
        // NOT NULL. A less-than with no value is dropped, so only two of the three terms appear,
        // in array order.
        DatabaseFilter.FilterTerm eq = new DatabaseFilter.FilterTerm();
        eq.sColumnName = "a";
        eq.op = DatabaseFilter.opEqual;
        DatabaseFilter.FilterTerm ne = new DatabaseFilter.FilterTerm();
        ne.sColumnName = "b";
        ne.op = DatabaseFilter.opNotEqual;
        DatabaseFilter.FilterTerm lt = new DatabaseFilter.FilterTerm();
        lt.sColumnName = "c";
        lt.op = DatabaseFilter.opLess;
        DatabaseFilter f = new DatabaseFilter(new DatabaseFilter.FilterTerm[] {eq, lt, ne}, null);
        assertEquals("(\"A\" IS NULL) AND (\"B\" IS NOT NULL)", f.getFilterExpression().getSQL());
    }

    @Test
    void inLists() {
        // The semicolon-separated list gives one placeholder per item, three here. A list with no
        // items after splitting adds no term.
        JdbcControl.SQLFragment where = filter("a~in=x;y;z&b~in=;").getFilterExpression();
        assertEquals("(\"A\" IN (?,?,?))", where.getSQL());
        assertEquals(List.of("x", "y", "z"), values(where));
    }

    @Test
    void likePatternsAreEscapedAndQuotesDoubled() {
        // %25 decodes to a literal percent sign, which is escaped with a backslash along with the
        // underscore and the backslash itself, and the quote is doubled. Unlike other values, the
        // LIKE pattern is written into the SQL instead of being bound; contains wraps it in %,
        // startswith appends one.
        assertEquals("(\"A\" LIKE '%50\\%\\_a''b\\\\%' ESCAPE '\\') AND (\"B\" LIKE 'x%' ESCAPE '\\')",
            filter("a~contains=50%25_a'b\\&b~startswith=x").getFilterExpression().getSQL());
    }

    @Test
    void emptiness() {
        // isempty gives IS NULL and isnotempty gives IS NOT NULL. For empty, the value picks
        // between them: 0 means IS NOT NULL and 1 means IS NULL.
        assertEquals("(\"A\" IS NULL) AND (\"B\" IS NOT NULL) AND (\"C\" IS NOT NULL) AND (\"D\" IS NULL)",
            filter("a~isempty=&b~isnotempty=&c~empty=0&d~empty=1").getFilterExpression().getSQL());
    }

    @Test
    void dateRanges() {
        // A date test covers the whole day. Equality becomes the half-open range from the day to
        // the next day. At-or-before becomes before the next day, and after becomes at or after
        // the next day. So all four bound values are that day or the next, and the unparseable
        // date-lt term is dropped.
        JdbcControl.SQLFragment where = filter("d~date-eq=2004-10-01&e~date-le=2004-10-01&f~date-gt=2004-10-01&g~date-lt=garbage")
            .getFilterExpression();
        assertEquals("(\"D\" >= ? AND \"D\" < ?) AND (\"E\" < ?) AND (\"F\" >= ?)", where.getSQL());
        assertEquals(List.of("2004-10-01", "2004-10-02", "2004-10-02", "2004-10-02"),
            values(where).stream().map(Object::toString).toList());
        assertEquals("(\"D\" IS NULL OR \"D\" < ? OR \"D\" >= ?)", filter("d~date-ne=2004-10-01").getFilterExpression().getSQL());
    }

    @Test
    void sorting() {
        // A leading minus sorts descending and a plus, written literally or as %2B, sorts
        // ascending with nothing added to the SQL.
        assertEquals("ORDER BY \"NAME\" DESC, \"ID\", \"CITY\"", filter("_sort=-name,+id,%2Bcity").getOrderByClause().getSQL());
        // An asterisk asks for no particular column and yields 1 ASC, sorting by the first column.
        assertEquals("1 ASC", filter("_sort=*").getSortExpression().getSQL());
        // Only ten sort keys are kept, so the eleventh key is silently dropped.
        assertEquals("\"C1\", \"C2\", \"C3\", \"C4\", \"C5\", \"C6\", \"C7\", \"C8\", \"C9\", \"C10\"",
            filter("_sort=c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11").getSortExpression().getSQL());
    }

    @Test
    void prefixSelectsTerms() throws Exception {
        DatabaseFilter f = new DatabaseFilter();
        // With the prefix, only keys starting with it are read and the prefix is stripped, so the
        // unprefixed city term is ignored.
        f.parseQueryString("f.city=Oslo&city=Bergen&f._sort=id", "f.", null);
        assertEquals("WHERE (\"CITY\" = ?)", f.getWhereClause().getSQL());
        assertEquals(List.of("Oslo"), values(f.getWhereClause()));
        assertEquals("ORDER BY \"ID\"", f.getOrderByClause().getSQL());
    }

    @Test
    void resultSetMetaDataDropsUnknownColumnsAndSpellsTheRest() throws Exception {
        // Once result-set metadata is attached, the unknown column is dropped from both WHERE and
        // ORDER BY. Name is spelled as the database reports it, NAME. The IN values get the
        // column's SQL type, INTEGER.
        DatabaseFilter f = filter("bogus=1&city=Oslo&id~in=1;2&_sort=-Name,bogus");
        f.setResultSetMetaData(Main.customers().getConnection().createStatement().executeQuery("SELECT * FROM CUSTOMER").getMetaData());
        JdbcControl.SQLFragment where = f.getWhereClause();
        assertEquals("WHERE (\"CITY\" = ?) AND (\"ID\" IN (?,?))", where.getSQL());
        SQLParameter in = where.getParameters()[1];
        assertEquals(java.sql.Types.INTEGER, in.type);
        assertEquals("ORDER BY \"NAME\" DESC", f.getOrderByClause().getSQL());
    }

    @Test
    void identifiersFollowTheDatabase() throws Exception {
        // On a database that folds names to lower case, quoted identifiers follow it, and an
        // embedded quote is doubled. With IDENTIFIER_ASIS, City is written unquoted as typed, and
        // the term whose name holds a quote is left out.
        try (Connection lower = DriverManager.getConnection("jdbc:h2:mem:lower;DATABASE_TO_LOWER=TRUE")) {
            DatabaseFilter f = filter("City=Oslo&a\"b=1");
            f.setDatabaseMetaData(lower.getMetaData());
            assertEquals("(\"city\" = ?) AND (\"a\"\"b\" = ?)", f.getFilterExpression().getSQL());
            f.setIdentifierOptions(DatabaseFilter.IDENTIFIER_ASIS);
            assertEquals("(City = ?)", f.getFilterExpression().getSQL());
        }
    }

    @Test
    void parseDateAcceptsIsoForms() {
        DatabaseFilter f = new DatabaseFilter();
        // The six-digit fraction is cut to milliseconds, giving 123. Calendar months count from
        // zero, so the tenth month reads as 9.
        Calendar c = f.parseDate("2004-10-01 09:12:34.123456", null);
        assertEquals(List.of(2004, 9, 1, 9, 12, 34, 123), List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
            c.get(Calendar.MILLISECOND)));
        // Explicit offsets are honoured, so 09:00 at +05:30 and 03:30 at Z are the same instant. A
        // lone Z counts as offset zero.
        assertEquals(f.parseDate("2004-10-01T03:30Z", null).getTimeInMillis(),
            f.parseDate("2004-10-01T09:00:00+05:30", null).getTimeInMillis());
        assertEquals(f.parseDate("2004-10-01T21:12:34.5Z", null).getTimeInMillis(),
            f.parseDate("2004-10-01T09:12:34.500-12:00", null).getTimeInMillis());
        Calendar zoned = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // A date with no time is taken as midnight in the given calendar's zone; Tokyo is nine
        // hours ahead, so it equals 15:00 UTC of the previous day.
        assertEquals(f.parseDate("2004-09-30T15:00Z", null).getTimeInMillis(),
            f.parseDate("2004-10-01", zoned).getTimeInMillis());
    }

    @Test
    void parseDateRejectsOtherForms() {
        DatabaseFilter f = new DatabaseFilter();
        // Each form is rejected with null: month 13, a one-digit month, a two-digit year and a
        // wrong separator. So are minute 60, a dot with no digits, a one-digit offset, an unknown
        // zone letter and an hour without minutes.
        for (String s : new String[] {"2004-13-01", "2004-1-01", "04-10-01", "2004-10-01X09:12", "2004-10-01 09:60",
            "2004-10-01 09:12:34.", "2004-10-01 09:12:34+1", "2004-10-01 09:12:34Q", "2004-10-01 09"}) {
            assertNull(f.parseDate(s, null), s);
        }
    }
}
