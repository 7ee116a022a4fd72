package com.pribedex.querygrid.qgi.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Validator by executing SQL validation query to check if the connection object is still valid.
 * 
 * The default SQL validation query is "select 1", otherwise you can customize the validation query by #setValidationQuery(String) method
 *
 */
public class KeyedConnectionValidator implements KeyedObjectValidator<Connection>{

    public static final String DEFAULT_VALIDATION_QUERY = "select 1";

    private String validationQuery = DEFAULT_VALIDATION_QUERY;

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }
    
    public void resetValidationQuery() {
        this.validationQuery = DEFAULT_VALIDATION_QUERY;
    }

    /**
     * Opening the statement, running the query or closing a result set can each fail, and any
     * SQLException marks the connection invalid.
     */
    @Override
    public boolean isValid(Connection keyedObject) {
        try(Statement stmt = keyedObject.createStatement()) {
            // execute() is true only when the query returns rows; that result set is closed at
            // once so the check leaves nothing open.
            if(stmt.execute(validationQuery)) {
                stmt.getResultSet().close();
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

}
