/*
 * Reuses all of ComicItemTable's behaviour and only reports temp_comic_item as its table name.
 */
package app.database;

public class TempComicItemTable extends ComicItemTable
{
    @Override
    public String getTableName()
    {
        return "temp_comic_item";
    }
}
