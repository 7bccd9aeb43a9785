/*
 * Plain data holder for a book-list entry: a type code from the three TYPE constants, a count and
 * a label.
 */
package booklist.model;

public class BookListItem extends BookListBase {
    // 书单类型
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;


    /** TYPE_ONE, TYPE_TWO or TYPE_THREE. */
    public int type;
    public int count;
    public String label;
}
