/*
 * Collects rows one at a time and turns them into a GVI DataTable with five fixed columns. The
 * value of size() just before an add is the index that the new row will get, and that index is
 * what the rows of its children pass as parentId. The whole tree can therefore be flattened in one
 * pass, with -1 marking rows without a parent.
 */
package rallemex.iccube.server.gvi.request.common;

import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.olap.OlapEntityType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MDX entities as a flat table, one row each: caption, name, unique name, the row index of the
 * parent entity (-1 for none) and the entity type.
 */
public class GviMdxEntitiesDataTable
{
	private final List<TableRow> rows = new ArrayList<>();

	public int size()
	{
		return rows.size();
	}

	/**
	 * An entity named by itself (its unique name is its name).
	 */
	public void addWithCaption(String caption, String name, int parentId, OlapEntityType type)
	{
		add(caption, name, name, parentId, type);
	}

	public void addWithCaption(Locale locale, OlapNameContext nameContext, OlapMember member, int parentId)
	{
		// Member rows take their names from the given naming context; the type is MEASURE for
		// measures and otherwise null, which add writes as an empty string.
		add(member.getCaption(locale, nameContext), member.getName(nameContext), member.getUniqueName(nameContext), parentId,
				member.isMeasure() ? OlapEntityType.MEASURE : null);
	}

	private void add(String caption, String name, String uniqueName, int parentId, OlapEntityType type)
	{
		final TableRow row = new TableRow();
		row.addCell(caption);
		row.addCell(name);
		row.addCell(uniqueName);
		// Goes in as a number cell to match the NUMBER column, for example -1 for a root row.
		row.addCell(parentId);
		row.addCell(type != null ? type.name() : "");
		rows.add(row);
	}

	/**
	 * Columns are added before the rows because DataTable checks each row's cells against the
	 * column types; a mismatch throws TypeMismatchException.
	 */
	public DataTable asDataTable() throws TypeMismatchException
	{
		final DataTable table = new DataTable();
		table.addColumn(new ColumnDescription("caption", ValueType.TEXT, "Caption"));
		table.addColumn(new ColumnDescription("name", ValueType.TEXT, "Name"));
		table.addColumn(new ColumnDescription("uniqueName", ValueType.TEXT, "Unique Name"));
		table.addColumn(new ColumnDescription("parent", ValueType.NUMBER, "Parent"));
		table.addColumn(new ColumnDescription("type", ValueType.TEXT, "Type"));
		table.addRows(rows);
		return table;
	}
}
