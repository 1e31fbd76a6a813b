// Stand-in for the Kingdee platform: a database table.
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {
    private String name;
    private DbMetadataColumnCollection columns;

    public void setName(String name) {
        this.name = name;
    }

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }

    public void setColumns(DbMetadataColumnCollection columns) {
        this.columns = columns;
    }
}
