package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.query.ColumnExpression;
import com.obvivio.cloud.adapter.query.ComparisonCondition;
import com.obvivio.cloud.adapter.query.KeyValueCondition;
import com.obvivio.cloud.adapter.query.NotCondition;
import com.obvivio.cloud.adapter.query.NullCondition;
import com.obvivio.cloud.adapter.query.QueryCondition;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.store.SqlValueFactory;

/**
 * Builds the SOQL text of a query condition (a WHERE clause without the keyword). Values are
 * written by the value type of their column's field, as SOQL literals of the field's type.
 */
class SoqlConditionBuilder
{
	/** SOQL operators by condition kind, from 21 (=) to 27 (LIKE) */
	private static final String[] OPERATORS = { " = ", " >= ", " > ", " < ", " <= ", " != ",
			" LIKE " };

	private final SforceAdapter adapter;

	private final StringBuilder buffer = new StringBuilder();

	SoqlConditionBuilder(SforceAdapter adapter)
	{
		this.adapter = adapter;
	}

	final void reset()
	{
		buffer.setLength(0);
	}

	final String build(QueryCondition condition) throws AdapterException
	{
		append(condition);
		return buffer.toString();
	}

	private void append(QueryCondition condition) throws AdapterException
	{
		int kind = condition.getKind();
		switch (kind) {
		case 28:
		case 29: {
			QueryCondition.Junction junction = (QueryCondition.Junction) condition;
			buffer.append('(');
			append(junction.getLeft());
			buffer.append(kind == 28 ? " AND " : " OR ");
			append(junction.getRight());
			buffer.append(')');
			break;
		}
		case 20:
			buffer.append("(NOT ");
			append(((NotCondition) condition).getOperand());
			buffer.append(')');
			break;
		case 2:
			// a boolean column standing alone
			appendName(condition);
			buffer.append(" = true");
			break;
		case 34:
			appendName(((NullCondition) condition).getOperand());
			buffer.append(" = null");
			break;
		case 30: {
			KeyValueCondition in = (KeyValueCondition) condition;
			Column column = appendName(in.getExpression());
			buffer.append(" IN (");
			Object[] values = in.getKeyValues(adapter, 0);
			for (int n = 0; n < values.length; n++) {
				buffer.append(n == 0 ? "" : ", ");
				appendValue(column, values[n]);
			}
			buffer.append(')');
			break;
		}
		default: {
			ComparisonCondition comparison = (ComparisonCondition) condition;
			Column column = appendName(comparison.getOperand());
			buffer.append(OPERATORS[kind - 21]);
			appendValue(column, comparison.getValue().getValue(adapter, 0));
		}
		}
	}

	private Column appendName(QueryCondition operand)
	{
		Column column = ((ColumnExpression) operand).getColumn();
		buffer.append(column.getTypeDescriptor().getName());
		return column;
	}

	/**
	 * The value as a SOQL literal of the column's field.
	 */
	final String literal(Column column, Object value) throws AdapterException
	{
		reset();
		appendValue(column, value);
		return buffer.toString();
	}

	/**
	 * Appends the value as a literal of the column's field: converted to the field's type and
	 * written by its value type.
	 */
	private void appendValue(Column column, Object value) throws AdapterException
	{
		if (value == null) {
			buffer.append("null");
			return;
		}
		ColumnDescriptor field = (ColumnDescriptor) column.getTypeDescriptor();
		try {
			value = SqlValueFactory.convert(value, field.getSqlType());
		} catch (IllegalArgumentException e) {
			throw ErrorCodes.error(1200, value);
		}
		field.valueType.appendString(buffer, value);
	}
}
