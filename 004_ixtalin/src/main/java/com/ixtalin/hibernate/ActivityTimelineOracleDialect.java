/*
 * Adjusts the Oracle 12c dialect after the parent's defaults are registered, so double maps to
 * float and the default VARCHAR mapping becomes clob.
 */
package com.ixtalin.hibernate;

import java.sql.Types;

import org.hibernate.dialect.Oracle12cDialect;

public class ActivityTimelineOracleDialect extends Oracle12cDialect {
    @Override
    protected void registerNumericTypeMappings() {
        super.registerNumericTypeMappings();
        registerColumnType(Types.DOUBLE, "float");
    }

    @Override
    protected void registerCharacterTypeMappings() {
        super.registerCharacterTypeMappings();
        registerColumnType(Types.VARCHAR, "clob");
    }

}
