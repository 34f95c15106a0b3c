package progress.message.db.jdbc;

/**
 * The definition of a table column.
 */
public interface IColumnDef {
    String getColumnName();
}
