package com.bea.wlw.runtime.core.control.internal;

import com.bea.control.JdbcControl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Implements an internal SQL fragment which holds information about a
 * SQL fragment, which is a segment of a statement that contains a SQL statement
 * string and contains place holders for its parameters.
 * <p>
 * The class provides methods to append to the statement, add parameters,
 * obtain the SQL statement and parameter list (after the complete statement has been built).
 */
public class _SQLFragment extends JdbcControl.SQLFragment  implements Serializable {

    // ArrayList that grows with null entries when set past its end
    private class _ArrayList extends ArrayList {
        /**
         * This only ever pads with nulls up to the requested size and never shrinks the list.
         */
        public void setSize(int size) {
            ensureCapacity(size);
            while (size() < size) add(null);
        }
        public Object set(int i, Object o) {
            // Setting past the end grows the list first instead of throwing; with size 2, set(5,
            // x) leaves indices 2 to 4 null and puts x at 5.
            if (i >= size()) setSize(i+1);
            return super.set(i, o);
        }
    };

    /**
     * Public default constructor.
     */
    public _SQLFragment() {
        // The methods below cast sql to StringBuffer, so it must stay a StringBuffer.
        sql = new StringBuffer();
        parameters = new _ArrayList();
    }

    /**
     * Appends the specified sb string to this character sequence.
     *<p>
     * The characters of the String argument are appended, in order, increasing 
     * the length of this sequence by the length of the argument.
     * 
     * @param  sb   the sequence to append.
     * @return  a reference to this object.
     */
    public _SQLFragment append(CharSequence sb) {
        try
        {
            ((StringBuffer)sql).append(sb);
        }
        catch (Exception ignore) {}
        return this;
    }

    /**
     * Appends the specified character to this character sequence.
     * 
     * @param  c   the character to append.
     * @return  a reference to this object.
     */
    public _SQLFragment append(char c) {
        try {
            ((StringBuffer)sql).append(c);
        }
        catch (Exception ignore) {}
        return this;
    }

    /**
     * Unlike append, an offset outside the buffer throws here, and the parameter list is left
     * untouched.
     */
    public _SQLFragment insert(int offset,
                    				  String str)
    {
        ((StringBuffer)sql).insert(offset,str);
        return this;
    }

    /**
     * Appends a '?', and adds the specified parameter to the list of parameters.
     * @param   p parameter
     * @param   type the SQL type of the parameter
     * @return  a reference to this object.
     */
    public _SQLFragment addParameter(Object p, int type) {
        return _addParameter(new org.apache.beehive.controls.system.jdbc.JdbcControl.SQLParameter(p,type));
    }

    /**
     * Concatenates the SQL of the specified fragment to this character sequence
     * and appends copies of its parameters.
     *<p>
     * The characters of the SQL in the fragment are appended, in order, increasing 
     * the length of this sequence by the length of the argument.
     * 
     * @param   f the SQLFragment.
     */
    public void concat(JdbcControl.SQLFragment f) {
        append(f.getSQL());
        org.apache.beehive.controls.system.jdbc.JdbcControl.SQLParameter[] params = f.getParameters();
        // Incoming parameters go after the existing ones; with 3 already present, two more land at
        // indices 3 and 4.
        int count = parameters.size();
        for (int i=0; i<params.length; i++) {
            // Each parameter is cloned rather than shared with the source fragment.
            org.apache.beehive.controls.system.jdbc.JdbcControl.SQLParameter sqlp = (org.apache.beehive.controls.system.jdbc.JdbcControl.SQLParameter)params[i].clone();
            parameters.set(count+i, sqlp);
        }
    }

    protected void _addAll(Collection c) {
        // A null collection is ignored.
        if( null == c )
        	return;
        parameters.addAll(c);
    }
    
    protected _SQLFragment _addParameter(org.apache.beehive.controls.system.jdbc.JdbcControl.SQLParameter sqlp) {
        try
        {
            ((StringBuffer)sql).append('?');
        }
        catch (Exception ignore) {}
        // The '?' and its parameter are added together so that placeholder order matches list
        // order.
        parameters.add(sqlp);
        return this;
    }
}
