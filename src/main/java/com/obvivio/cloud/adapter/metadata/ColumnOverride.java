package com.obvivio.cloud.adapter.metadata;

/**
 * Writes a column's value through a relationship: the value goes to the target column of the
 * related table instead of to the column itself.
 */
public class ColumnOverride
{
	public ColumnOverride(Relationship relationship, Column targetColumn)
	{
		m_relationship = relationship;
		m_targetColumn = targetColumn;
	}
	
	public Relationship getRelationship()
	{
		return m_relationship;
	}
	
	public Column getTargetColumn()
	{
		return m_targetColumn;
	}
	
	private final Relationship m_relationship;
	
	private final Column m_targetColumn;
}
