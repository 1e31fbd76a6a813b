// Stand-in for the Kingdee platform: the columns of a database table.
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
    public DbMetadataColumnCollection(DbMetadataTable table) {
    }
}
