/*
 * Plain data holder for a book list's numeric id, its title and its cover string.
 */
package booklist.model;

public class BookListInfo extends BookListBase {

    public int id;

    public String title;

    public String cover;

}
