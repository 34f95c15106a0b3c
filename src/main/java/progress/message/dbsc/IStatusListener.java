package progress.message.dbsc;

/**
 * Told of each step while a schema is created or upgraded.
 */
public interface IStatusListener {
    /** objType: 1 a database object, 2 a table, 3 an index */
    void creatingSchemaObj(int objType, String objName, boolean firstTime);

    void upgradingSchema(String message);
}
