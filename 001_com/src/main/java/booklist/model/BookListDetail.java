/*
 * Adds text fields to BookListInfo's id, title and cover, all starting non-null, with enabled set
 * to true.
 */
package booklist.model;

public class BookListDetail extends BookListInfo {

    public String name = "";
    public String description = "";
    public String[] tags = new String[0];
    public String author = "";
    public String url = "";
    public String fileName = "";
    public boolean enabled = true;
}
