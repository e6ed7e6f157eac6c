/*
 * Extends the MySQL 5.5 Hibernate dialect with length-based VARCHAR column types and three query
 * functions. Two are full-text MATCH AGAINST searches, in natural-language and boolean mode, typed
 * as double. The third is group_concat, which returns a string.
 */
package com.ixtalin.hibernate;

import java.sql.Types;

import org.hibernate.dialect.MySQL55Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

public class ActivityTimelineMySQLDialect extends MySQL55Dialect {
        public ActivityTimelineMySQLDialect() {
            // VARCHAR: up to 255 chars maps to varchar, up to 65535 to text, anything longer to
            // longtext.
            this.registerColumnType(Types.VARCHAR, 255L, "varchar($l)");
            this.registerColumnType(Types.VARCHAR, 65535L, "text");
            this.registerColumnType(Types.VARCHAR, "longtext");
            // ?1 and ?2 stand for the first and second arguments, so match_against(col, term)
            // renders as MATCH(col) AGAINST (term in NATURAL LANGUAGE MODE).
            this.registerFunction("match_against", new SQLFunctionTemplate(StandardBasicTypes.DOUBLE, "MATCH(?1) AGAINST  (?2 in NATURAL LANGUAGE MODE)"));
            this.registerFunction("match_against_boolean", new SQLFunctionTemplate(StandardBasicTypes.DOUBLE, "MATCH(?1) AGAINST  (?2 in BOOLEAN MODE)"));
            this.registerFunction("group_concat", new StandardSQLFunction("group_concat", StandardBasicTypes.STRING));
        }
}
