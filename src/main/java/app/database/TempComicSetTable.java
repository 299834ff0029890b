/*
 * Reuses all of ComicSetItemTable's behaviour and only reports temp_comic_set as its table name.
 */
package app.database;

public class TempComicSetTable extends ComicSetItemTable
{
    @Override
    public String getTableName()
    {
        return "temp_comic_set";
    }
}
