/*
 * Builds SQL filter and sort fragments from name/value pairs, usually an HTTP query string.
 * parseQueryString decodes each pair, sends the "_sort" value to _ParseSort and every other key to
 * _ParseFilterTerm, which reads an optional "~op" suffix. Column names are resolved only when a
 * get method runs, through _findColumnInfo, so setResultSetMetaData and setDatabaseMetaData must
 * be called before building SQL if they are to affect quoting, case and column types. Comparison,
 * IN and date values are bound as parameters of a _SQLFragment, while LIKE patterns are escaped
 * and written into the SQL text. Terms whose column cannot be resolved are dropped.
 */
package com.bea.control;

import com.bea.wlw.runtime.core.control.internal._SQLFragment;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class DatabaseFilter
	implements Serializable
{
	/**
	 * Bit flags combined with OR; IDENTIFIER_DEFAULT is 1|2|4 = 7, meaning quote the name and let
	 * database metadata pick its case.
	 */
	public static final int IDENTIFIER_ASIS = 0;
	public static final int IDENTIFIER_QUOTE = 1;
	public static final int IDENTIFIER_TOUPPER = 2;
	public static final int IDENTIFIER_TOLOWER = 4;
	/**
	 * With both case bits set and database metadata present, _findColumnInfo asks the database
	 * which case it stores; without metadata the upper-case bit wins.
	 */
	public static final int IDENTIFIER_CHANGECASE = IDENTIFIER_TOUPPER|IDENTIFIER_TOLOWER;
	public static final int IDENTIFIER_DEFAULT = IDENTIFIER_QUOTE|IDENTIFIER_CHANGECASE;


	/**
	 * The parser splits keys on the _chFilter field, not on this string.
	 */
	public static final String sFilterChar = "~";
	public static final String sEquals = "eq";
	public static final String sStartsWith = "startswith";
	public static final String sContains = "contains";
	public static final String sIn = "in";
	public static final String sLessEqual = "le";
	public static final String sLessThan = "lt";
	public static final String sGreaterThan = "gt";
	public static final String sGreaterEqual = "ge";
	public static final String sNotEqual = "ne";
	public static final String sEmpty = "empty";
	public static final String sIsEmpty = "isempty";
	public static final String sIsNotEmpty = "isnotempty";
	/**
	 * Of these unit prefixes, only sUnitDate is checked by _ParseFilterTerm.
	 */
	public static final String sUnitYear = "year-";
	public static final String sUnitMonth = "month-";
	public static final String sUnitDate = "date-";

    /**
     * Sort terms use opAsc/opDesc; filter terms use the codes from 100 up.
     */
    public static final int opInvalid = -1;
	public static final int opAsc = 0;
	public static final int opDesc = 1;
	public static final int opEqual = 100;
	public static final int opNotEqual = 101;
	public static final int opIn = 102;
	public static final int opLess = 103;
	public static final int opLessEqual = 104;
	public static final int opGreater = 105;
	public static final int opGreaterEqual = 106;
	public static final int opIs = 107;
	public static final int opIsNot = 108;
	public static final int opEmpty = 119;
	public static final int opContains = 110;
	public static final int opStartsWith = 111;

	public static final int unitDefault = 0;
	public static final int unitYear = 1;
	public static final int unitMonth = 2;
	public static final int unitDate = 3;
	
	/**
	 * _sIdentifier and _type are filled in by _findColumnInfo at build time: the quoted,
	 * case-adjusted name and the java.sql.Types code, which stays 0 without result-set metadata.
	 */
	public static class SortTerm
		implements Serializable
	{
		public String sColumnName;
		public int op = opAsc;
		String _sIdentifier = null;
		int _type = 0;
	}

	/**
	 * value is a String from the parser, a String[] for IN, or whatever a constructor caller
	 * supplies; null with eq or ne produces IS NULL or IS NOT NULL.
	 */
	public static class FilterTerm extends SortTerm
		implements Serializable
	{
		public int unit = unitDefault;
		public Object value;
	}


	protected FilterTerm[] _filter = null;
	protected SortTerm[] _sort = null;
	protected ResultSetMetaData _mdResultSet = null;
	protected DatabaseMetaData _mdDatabase = null;
	/**
	 * Maps each lower-cased result-set column name to its 1-based Integer index; null means names
	 * are taken as given and only case-adjusted.
	 */
	protected HashMap _columns = null;
	/**
	 * Used until setDatabaseMetaData replaces it with the driver's quote string.
	 */
	protected String _sIdentifierQuote = "\"";
	protected char _chFilter = '~';
	/**
	 * Caps sort columns: a _sort list of 12 names keeps the first 10.
	 */
	protected int _maxSortCols = 10;
	protected int _identifierOptions = IDENTIFIER_DEFAULT;


	public DatabaseFilter()
	{
	}


	/**
	 * The arrays are kept by reference, so later changes made by the caller show up in the SQL
	 * built afterwards.
	 */
	public DatabaseFilter(FilterTerm[] filter, SortTerm[] sort)
	{
		_filter = filter;
		_sort = sort;
	}
	
	
	public void setIdentifierOptions(int flags)
	{
		// Replaces every flag at once; setIdentifierOptions(IDENTIFIER_QUOTE) quotes names but
		// keeps their case as typed.
		_identifierOptions = flags;
	}

	public void parseQueryString(String query)
	{
		try
		{
			// Always decodes as UTF-8 with no key prefix, so the checked exception is not expected
			// here.
			parseQueryString(query, null, null);
		}
		catch (UnsupportedEncodingException x)
		{
			assert false : "UTF-8 not supported???";
		}
	}
	
	/**
	 * Both term arrays are reset first, so a null query leaves both null, while any other query
	 * leaves _filter as an array, possibly empty. Pairs without '=' are skipped and a later _sort
	 * replaces an earlier one. With prefix "f_", the pair "f_name~contains=bob" becomes key
	 * "name~contains" and keys lacking the prefix are ignored.
	 */
	public void parseQueryString(String query, String prefix, String enc)
	throws UnsupportedEncodingException
	{
		if (null == enc)
			enc = "UTF-8";
		_filter = null;
		_sort = null;
		if (null == query)
		{
			return;
		}
		ArrayList filters = new ArrayList();
		// Splitting happens before decoding, so an encoded %26 stays inside its value instead of
		// ending the pair.
		String[] args = query.split("&");
		for (int i=0 ; i<args.length ; i++)
		{
			String arg = args[i];
			int eq = arg.indexOf('=');
			if (-1 != eq)
			{
				String key = URLDecoder.decode(arg.substring(0, eq),enc);
				String val = URLDecoder.decode(arg.substring(eq+1),enc);
                if (null != prefix)
                {
                    if (!key.startsWith(prefix))
                        continue;
                    key = key.substring(prefix.length());
                }
				if ("_sort".equals(key))
					_sort = _ParseSort(val);
				else
				{
					FilterTerm term = _ParseFilterTerm(key, val);
					if (null != term)
						filters.add(term);
				}
			}
		}
		_filter = (FilterTerm[])filters.toArray(new FilterTerm[filters.size()]);
	}

	
	public void setDatabaseMetaData(DatabaseMetaData md)
	{
		_mdDatabase = md;
		if (null == _mdDatabase)
			return;
		try
		{
			// On SQLException the previous quote string is kept.
			_sIdentifierQuote = _mdDatabase.getIdentifierQuoteString();
		}
		catch (SQLException x)
		{
		}
	}


	/**
	 * Lookups in _columns are case-insensitive because names are stored lower-cased; for duplicate
	 * names the later index wins. On failure both fields are cleared, so _findColumnInfo falls
	 * back to name-only resolution, and the exception is rethrown.
	 */
	public void setResultSetMetaData(ResultSetMetaData md) throws SQLException 
	{
		_mdResultSet = md;
		if (null == _mdResultSet)
		{
			_columns = null;
			return;
		}
		try
		{
			int count = _mdResultSet.getColumnCount();
			_columns = new HashMap(count*2);
			for (int i=1 ; i<=count ; i++)
			{
				String name = _mdResultSet.getColumnName(i).toLowerCase();
				_columns.put(name, new Integer(i));
			}
		}
		catch (SQLException x)
		{
			_mdResultSet = null;
			_columns = null;
			throw x;
		}
	}

	
	/**
	 * Terms that resolve to an empty fragment, or to null for an unparseable date, are skipped
	 * without adding a stray AND.
	 */
	private void _getFilterExpression(_SQLFragment sql)
	{
		if (null == _filter)
			return;
		String and = "";
		for (int i=0 ; i<_filter.length ; i++)
		{
			_SQLFragment term = _FilterTermExpression(_filter[i]);
			if (null != term && 0 != term.getSQL().length())
			{
				sql.append(and);
				sql.concat(term);
				and = " AND ";
			}
		}
	}

	private void _getSortExpression(_SQLFragment sql)
	{
		if (null == _sort)
			return;
		String comma = "";
		for (int i=0 ; i<_sort.length ; i++)
		{
			if (_findColumnInfo(_sort[i]))
			{
				sql.append(comma);
				sql.append(_sort[i]._sIdentifier);
				if (_sort[i].op == opDesc)
					sql.append(" DESC");
				comma = ", ";
			}
		}
	}


	/**
	 * "1=1" lets a caller always write WHERE before this fragment, even with no terms.
	 */
	public JdbcControl.SQLFragment getFilterExpression()
	{
		_SQLFragment sql = new _SQLFragment();
		_getFilterExpression(sql);
		if (sql.getSQL().length() == 0) 
			sql.append("1=1");
		return sql;
	}

	/**
	 * Returns an empty fragment when no term produced SQL, so no bare WHERE is emitted.
	 */
	public JdbcControl.SQLFragment getWhereClause()
	{
		_SQLFragment sql = new _SQLFragment();
		_getFilterExpression(sql);
		if (sql.getSQL().length() != 0)
			sql.insert(0, "WHERE ");
		return sql;
	}

	/**
	 * "1 ASC" sorts by the first select-list column, keeping a fixed ORDER BY valid when no sort
	 * term resolves.
	 */
	public JdbcControl.SQLFragment getSortExpression()
	{
		_SQLFragment sql = new _SQLFragment();
		_getSortExpression(sql);
		if (sql.getSQL().length() == 0) 
			sql.append("1 ASC");
		return sql;
	}

	public JdbcControl.SQLFragment getOrderByClause()
	{
		_SQLFragment sql = new _SQLFragment();
		_getSortExpression(sql);
		if (sql.getSQL().length() != 0)
			sql.insert(0, "ORDER BY ");
		return sql;
	}

	// escapes the LIKE wildcards and the escape character itself
	String _ConvertSQLPattern(Object o)
	{
		String s = o.toString();
		// Backslashes are doubled first so the escapes added for % and _ are not doubled again:
		// 50%_a\b becomes 50\%\_a\\b.
		s = s.replaceAll("\\\\","\\\\\\\\");
		s = s.replaceAll("%","\\\\%");
		s = s.replaceAll("_","\\\\_");
		return s;
	}


	String _ConvertSQLString(Object o)
	{
		String s = o.toString();
		// O'Brien becomes O''Brien, keeping the value inside one string literal.
		s = s.replaceAll("'","''");
		return s;
	}
	

	/**
	 * Returns null for codes with no binary SQL operator; the filter code calls it only for the
	 * six comparisons.
	 */
	String _getOperator(int op)
	{
		switch (op)
		{
			case opAsc:
				return " ASC";
			case opDesc:
				return " DESC";
			case opEqual:
				return " = ";
			case opNotEqual:
				return " != ";
			case opIn: 
				return " IN ";
			case opLess:
				return " < ";
			case opLessEqual:
				return " <= ";
			case opGreater:
				return " > ";
			case opGreaterEqual:
				return " >= ";
		}
		return null;
	}
	
	
	/**
	 * Locale-dependent fallback formats, tried after the ISO-style parse in parseDate; each filter
	 * holds its own instances.
	 */
	DateFormat[] dateFormats = 
	{
		DateFormat.getDateInstance(DateFormat.SHORT)
	};


	DateFormat[] timestampFormats = 
	{
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM),
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG)
	};


	/**
	 * An ISO-style string is truncated to midnight in its calendar's zone: "2004-10-01 09:12"
	 * gives 2004-10-01 00:00 local time, while a trailing Z gives midnight UTC. Otherwise each
	 * short date format is tried in order, and null means nothing matched.
	 */
	private Date _toDate(String s)
	{
		Calendar c = parseDate(s, null);
		if (null != c)
		{
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime();
		}
		for (int i=0 ; i<dateFormats.length ; i++)
		{
			try
			{
				return dateFormats[i].parse(s);
			}
			catch (ParseException x)
			{
			}
		}
		return null;
	}
	

	/**
	 * Same order as _toDate but keeps the time of day.
	 */
	private Date _toDateTime(String s)
	{
		Calendar c = parseDate(s, null);
		if (null != c)
			return c.getTime();
		for (int i=0 ; i<timestampFormats.length ; i++)
		{
			try
			{
				return timestampFormats[i].parse(s);
			}
			catch (ParseException x)
			{
			}
		}
		return null;
	}


	/**
	 * Returns false to drop the term when the column is unknown or metadata fails; on true,
	 * term._sIdentifier holds the name to write into the SQL.
	 */
	private boolean _findColumnInfo(SortTerm term)
	{
		String col = term.sColumnName;

		if (null != _columns)
		{
			// The real column name from metadata replaces the caller's spelling, so "NAME" in the
			// query matches a column stored as "name".
			Integer Icol = (Integer)_columns.get(col.toLowerCase());
			if (null == Icol)
				return false;
			int icol = Icol.intValue();
			try
			{
				col = _mdResultSet.getColumnName(icol);
				term._type = _mdResultSet.getColumnType(icol);
			}
			catch (SQLException x)
			{
				return false;
			}
		}
		else
		{
			boolean bUpper = 0!=(_identifierOptions&IDENTIFIER_TOUPPER);
			boolean bLower = 0!=(_identifierOptions&IDENTIFIER_TOLOWER);
			if (bUpper && bLower && null != _mdDatabase)
			{
				try
				{
					// If the database stores neither all-upper nor all-lower identifiers, both
					// flags become false and the name keeps its case.
					bUpper = _mdDatabase.storesUpperCaseIdentifiers();
					bLower = _mdDatabase.storesLowerCaseIdentifiers();
				}
				catch (SQLException x)
				{
				}
			}
			if (bUpper)
				col = col.toUpperCase();
			else if (bLower)
				col = col.toLowerCase();
			// An unquoted name from the query string reaches the SQL only as a plain identifier.
			if (0 == (_identifierOptions&IDENTIFIER_QUOTE) && !col.matches("[\\w.]+"))
				return false;
		}

		// With quote character '"', a column named a"b becomes "a""b".
		if (0 != (_identifierOptions&IDENTIFIER_QUOTE))
		{
			// embedded quote characters are doubled so the name stays a single identifier
			if (null != _sIdentifierQuote && 0 != _sIdentifierQuote.trim().length())
				col = col.replace(_sIdentifierQuote, _sIdentifierQuote + _sIdentifierQuote);
			term._sIdentifier = _sIdentifierQuote + col + _sIdentifierQuote;
		}
		else
			term._sIdentifier = col;
		return true;
	}


	/**
	 * Returns an empty fragment when the column is not found, and null when a date-unit value
	 * cannot be parsed; _getFilterExpression skips both.
	 */
	private _SQLFragment _FilterTermExpression(FilterTerm term)
	{
		_SQLFragment sql = new _SQLFragment();

		if (!_findColumnInfo(term))
			return sql;

		// Only eq and ne have a meaning for a null value; other operators yield an empty fragment.
		if (null == term.value)
		{
			if (term.op == opEqual)
				sql.append("(").append(term._sIdentifier).append(" IS NULL)");
			else if (term.op == opNotEqual)
				sql.append("(").append(term._sIdentifier).append(" IS NOT NULL)");
			return sql;
		}
		
		Object value = term.value;
		// Arrays skip this step; IN elements are normalized one at a time below.
		if (!value.getClass().isArray())
			value = _normalizeType(term._type, value);
		
		switch (term.unit)
		{
			case unitDefault:
				switch (term.op)
				{
					case opEqual:
					case opNotEqual:
					case opLess:
					case opLessEqual:
					case opGreater:
					case opGreaterEqual:
						// a~ne=5 becomes (a != ? OR a IS NULL), so rows where the column is null
						// also count as not equal.
						sql.append("(").append(term._sIdentifier).append(_getOperator(term.op)).addParameter(value, term._type);
						if (term.op == opNotEqual)
							sql.append(" OR ").append(term._sIdentifier).append(" IS NULL");
						sql.append(")");
						break;
					case opContains:
					case opStartsWith:
					{
						boolean bEscape = true;
						// Escaping is assumed supported without database metadata, and stays on if
						// the metadata call throws.
						try {bEscape = null==_mdDatabase || _mdDatabase.supportsLikeEscapeClause();} catch (SQLException x) {}
						String strValue = bEscape ? _ConvertSQLPattern(value) : value.toString();
						strValue = _ConvertSQLString(strValue);   // the value is written into the LIKE literal, so quotes are doubled
						sql.append("(").append(term._sIdentifier).append(" LIKE '");
						// contains gives '%v%' and startswith gives 'v%': name~startswith=ab
						// becomes (name LIKE 'ab%' ESCAPE '\').
						if (term.op == opContains)
							sql.append("%");
						sql.append(strValue).append("%'");
						if (bEscape)
							sql.append(" ESCAPE \'").append("\\").append("\'");
						sql.append(')');
						break;
					}
					// a~in=1;2;3 becomes (a IN (?,?,?)); the value ";" splits to an empty array
					// and the term yields an empty fragment.
					case opIn :
					{
						Object[] arr;
						if (value.getClass().isArray())
							arr = (Object[]) value;
						else
							arr = new Object[] {value};
						if (arr.length == 0)
							return sql;
						sql.append("(").append(term._sIdentifier).append(" IN (");
						String comma = "";
						for (int i=0 ; i<arr.length ; i++)
						{
							sql.append(comma);
							sql.addParameter(_normalizeType(term._type, arr[i]), term._type);
							comma = ",";
						}
						sql.append("))");
						break;
					}
					// "0" means not empty; any other value, such as the "1" set for isempty, tests
					// for IS NULL.
					case opEmpty:
					{
						if ("0".equals(value.toString()))
							sql.append("(").append(term._sIdentifier).append(" IS NOT NULL)");
						else
							sql.append("(").append(term._sIdentifier).append(" IS NULL)");
						break;
					}
				}
				break;
				
			case unitYear:
				break;

			case unitMonth:
				break;
				
			// Date-unit comparisons treat the value as a whole day: "2004-10-01" gives dateStart
			// 2004-10-01 and dateEnd one day (86,400,000 ms) later, 2004-10-02.
			case unitDate:
			{
				Date d = null;
				if (value instanceof Date)
					d = (Date)value;
				else if (value instanceof Calendar)
					d = ((Calendar)value).getTime();
				else
				{
					String date = value.toString();
					d = _toDate(date);
					if (null == d)
						return null;
				}
				java.sql.Date dateStart = new java.sql.Date(d.getYear(), d.getMonth(), d.getDate());
				java.sql.Date dateEnd = new java.sql.Date(d.getTime()+24*60*60*1000);

				// eq is [start, end), ne is null or outside that range, lt is before start, le
				// before end, gt from end on, ge from start on.
				switch (term.op)
				{
					case opEqual:
						sql.append("(").append(term._sIdentifier).append(" >= ").addParameter(dateStart, term._type).append(" AND ")
								.append(term._sIdentifier).append(" < ").addParameter(dateEnd, term._type).append(")");
						break;
					case opNotEqual:
						sql.append("(").append(term._sIdentifier).append(" IS NULL OR ")
								.append(term._sIdentifier).append(" < ").addParameter(dateStart, term._type).append(" OR ")
								.append(term._sIdentifier).append(" >= ").addParameter(dateEnd, term._type).append(")");
						break;
					case opLess:
						sql.append("(").append(term._sIdentifier).append(" < ").addParameter(dateStart, term._type).append(")");
						break;
					case opLessEqual:
						sql.append("(").append(term._sIdentifier).append(" < ").addParameter(dateEnd, term._type).append(")");
						break;
					case opGreater:
						sql.append("(").append(term._sIdentifier).append(" >= ").addParameter(dateEnd, term._type).append(")");
						break;
					case opGreaterEqual:
						sql.append("(").append(term._sIdentifier).append(" >= ").addParameter(dateStart, term._type).append(")");
						break;
				}
				break;
			}
		}
		return sql;
	}



	
	

	/**
	 * An empty value or "*" means no sorting. "-date, name" gives date DESC then name ASC; a
	 * leading '+' or '-' is removed before the name. Empty entries are skipped but still count
	 * toward _maxSortCols.
	 */
	private SortTerm[] _ParseSort(String value)
	{
		ArrayList sorts = new ArrayList();
		if (0 == value.length() || "*".equals(value))
			return null;
		String[] vsort = value.split(",");
		int len = Math.min(vsort.length,_maxSortCols);
		for (int i=0 ; i<len ; i++)
		{
			boolean bDesc = false;
			String str = vsort[i].trim();
			if (0 != str.length())
			{
				char ch = str.charAt(0);
				if (ch == '+' || ch == '-' || ch == ' ')
				{
					bDesc = ch == '-';
					str = str.substring(1).trim();
				}
				if (0 != str.length())
				{
					SortTerm sort = new SortTerm();
					sort.sColumnName = str;
					sort.op = bDesc ? opDesc : opAsc;
					sorts.add(sort);
				}
			}
		}
		return (SortTerm[])sorts.toArray(new SortTerm[sorts.size()]);
	}
	


	//strKey := <ColumnName>[Suffix]
	//
	//  Suffix: ~<op> | ~date-<op>
	//  op: eq|ne|lt|le|gt|ge|in|startswith|contains|empty|isempty|isnotempty

	private FilterTerm _ParseFilterTerm(String strKey, String strValue)
	{
		// Only the first '~' splits the key, so "created~date-ge" has column "created" and
		// operator "date-ge". The "date-" prefix is matched case-sensitively, the operator names
		// are not.
		int ichOperator = strKey.indexOf(_chFilter);
		boolean bExplicitOp = (ichOperator != -1);
		int op = opEqual;
		int unit = unitDefault;

		// An empty value drops the term unless isempty or isnotempty supplies its own value, so
		// "a~isempty=" still gives value "1".
		strValue = strValue.trim();
        
		if (bExplicitOp)
		{
			String strOp = strKey.substring(ichOperator + 1);
			strKey = strKey.substring(0, ichOperator);

			if (strOp.startsWith(sUnitDate))
			{
				unit = unitDate;
				strOp = strOp.substring(sUnitDate.length());
			}

			if (strOp.equalsIgnoreCase(sEquals))
				op = opEqual;
			else if (strOp.equalsIgnoreCase(sStartsWith))
				op = opStartsWith;
			else if (strOp.equalsIgnoreCase(sContains))
				op = opContains;
			else if (strOp.equalsIgnoreCase(sIn))
				op = opIn;
			else if (strOp.equalsIgnoreCase(sLessThan))
				op = opLess;
			else if (strOp.equalsIgnoreCase(sLessEqual))
				op = opLessEqual;
			else if (strOp.equalsIgnoreCase(sGreaterThan))
				op = opGreater;
			else if (strOp.equalsIgnoreCase(sGreaterEqual))
				op = opGreaterEqual;
			else if (strOp.equalsIgnoreCase(sNotEqual))
				op = opNotEqual;
			else if (strOp.equalsIgnoreCase(sEmpty))
				op = opEmpty;
			else if (strOp.equalsIgnoreCase(sIsEmpty))
			{
				op = opEmpty;
				strValue = "1";
			}
			else if (strOp.equalsIgnoreCase(sIsNotEmpty))
			{
				op = opEmpty;
				strValue = "0";
			}
			else
				return null; //unknown operator
		}

		if (0 == strValue.length())
			return null;

		FilterTerm term = new FilterTerm();
		term.sColumnName = strKey;
		term.unit = unit;
		term.op = op;
		term.value = strValue;
		// Turns an IN value into its String[] parts before the term is kept.
		if (!_normalizeArgs(term))
			return null;
		return term;		
	}



	private boolean _normalizeArgs(FilterTerm term)
	{
		if (null == term.value)
			return false;
		if (opIn == term.op)
		{
			// "x;y" becomes {"x","y"}; elements are not trimmed.
			String[] strs = ((String)term.value).split(";");
			term.value = strs;
		}
		return true;
	}

	/**
	 * Only DATE and TIMESTAMP columns are converted, and a string that fails to parse is returned
	 * unchanged. Without result-set metadata the type is 0, so values stay strings.
	 */
	private Object _normalizeType(int type, Object value)
	{
		if (null == value)
			return null;

		switch (type)
		{
			case java.sql.Types.DATE:
			{
				Date d = _toDate(value.toString());
				if (null != d)
					value = d;
				break;
			}
			case java.sql.Types.TIMESTAMP:
			{
				Date d = _toDateTime(value.toString());
				if (null != d)
					value = d;
				break;
			}
		}
		return value;
	}



	/*
	   Accepted format: yyyy-mm-dd[( |T)hh:mm[:ss[.fff]][Z|(+|-)hh[:mm]]]
	   	   2004-10-01
	   	   2004-10-01 09:12:34.123456
	   	   2004-10-01 09:12:34.123-12:00
	   	   2004-10-01 09:12:34Z
	*/

	public Calendar parseDate(CharSequence buf, Calendar calDefault)
	{
		// Fields are fixed width; a non-digit or reading past the end throws, and the catch below
		// returns null.
		int year=0, month=0, day=0, hour=0, minute=0, second=0;
		double ms = 0.0;
		int tzDir=0, tzHour=0, tzMin=0;
		int len = buf.length();
		
		int i=0;
		try
		{
			int c;
			year = year * 10 + _getDigit(buf.charAt(i++));
			year = year * 10 + _getDigit(buf.charAt(i++));
			year = year * 10 + _getDigit(buf.charAt(i++));
			year = year * 10 + _getDigit(buf.charAt(i++));
			c = buf.charAt(i++);
			if ('-' != c)
				return null;
			month = month * 10 + _getDigit(buf.charAt(i++));
			month = month * 10 + _getDigit(buf.charAt(i++));
			// The day is only checked against 1..31, not against the month's length.
			if (month<1 || 12<month)
				return null;
			c = buf.charAt(i++);
			if ('-' != c)
				return null;
			day = day * 10 + _getDigit(buf.charAt(i++));
			day = day * 10 + _getDigit(buf.charAt(i++));
			if (day<1 || 31<day)
				return null;

			// time portion
			if (i != len)
			{
				c = buf.charAt(i++);
				if (' ' != c && 'T' != c)
					return null;
				hour = hour * 10 + _getDigit(buf.charAt(i++));
				hour = hour * 10 + _getDigit(buf.charAt(i++));
				if (24 < hour)
					return null;
				c = buf.charAt(i++);
				if (':' != c)
					return null;
				minute = minute * 10 + _getDigit(buf.charAt(i++));
				minute = minute * 10 + _getDigit(buf.charAt(i++));
				if (59 < minute)
					return null;
				if (i == len)
					;
				else
				{
					// false once the input ends without a time zone
					boolean bZone = true;
					c = buf.charAt(i++);
					// After the minutes, ':' starts seconds; any other character is taken as a
					// time-zone marker, so "09:12Z" is accepted.
					if (':' == c) 
					{
						second = second * 10 + _getDigit(buf.charAt(i++));
						second = second * 10 + _getDigit(buf.charAt(i++));
						if (59 < second)
							return null;
						if (i == len)
							bZone = false;
						else
						{
							c = buf.charAt(i);
							if ('.' == c)
							{
								i++;
								double scale = 1.0;
								double n = 0.0;
								// ".123456" gives n = 123456 and scale = 1,000,000, so ms is
								// 123.456, stored as 123; a '.' with no digits returns null.
								while (i<len && '0'<=(c=buf.charAt(i)) && c<='9')
								{
									i++;
									int d = c - '0';
									n = n * 10.0 + (double)d;
									scale *= 10.0;
								}
								if (1.0 == scale)
									return null;
								ms = (n/scale) * 1000.0;
							}

							if (i == len)
								bZone = false;
							else
								c = buf.charAt(i++);
						}
					}
					if (!bZone)
						;
					else if ('Z' == c)
					{
						// 'Z' sets a direction with a zero offset, which only selects the UTC
						// calendar below.
						tzDir = 1;
					}
					else if ('+' == c || '-' == c)
					{
						// "-12:00" gives tzDir -1 and an offset of -720 minutes.
						tzDir = ('+'==c) ? 1 : -1;
                        tzHour = tzHour * 10 + _getDigit(buf.charAt(i++));
                        tzHour = tzHour * 10 + _getDigit(buf.charAt(i++));
						if (24 < tzHour)
							return null;
						if (i == len)
							;
						else
						{
							c = buf.charAt(i++);
							if (':' != c)
								return null;
							tzMin = tzMin * 10 + _getDigit(buf.charAt(i++));
							tzMin = tzMin * 10 + _getDigit(buf.charAt(i++));
							if (60 < tzMin)
								return null;
						}
					}
					else
						return null;
				}
			}
		}
		catch (Exception x)
		{
			return null;
		}

		Calendar cal = null;
		// A zone switches to UTC; otherwise the system calendar or a cleared copy of calDefault is
		// used. Clones keep the shared static calendars unchanged.
		if (0 != tzDir)
		{
			cal = (Calendar)s_calUTC.clone();
		}
		else if (null == calDefault)
		{
			cal = (Calendar)s_calSystem.clone();
		}
		else if (null != calDefault)
		{
			cal = (Calendar)calDefault.clone();
			cal.clear();
		}
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, (int)ms);
        
		// The offset is subtracted to reach UTC: "09:12:34-12:00" becomes 21:12:34 UTC, and
		// "+05:30" subtracts 19,800,000 ms.
		int msOffset = tzDir * (tzHour*60+tzMin) * (60 * 1000);
		if (0 != msOffset)
			cal.setTimeInMillis(cal.getTimeInMillis() - msOffset);
		return cal;
	}
    

    /**
     * The ParseException ends parseDate with null through its catch block.
     */
    private static final int _getDigit(int c)
    throws ParseException
    {
        if (c<'0' || '9'<c)
            throw new ParseException("", 0);
        return c - '0';
    }
    

	/**
	 * Templates cleared in the static block and cloned by parseDate; s_calSystem keeps the default
	 * zone in effect when the class loads.
	 */
	private static Calendar s_calUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	private static Calendar s_calSystem = new GregorianCalendar();
	static
	{
		s_calUTC.clear();
		s_calSystem.clear();
	}
	
}
