/*
 * Empty common supertype of BookListInfo and BookListItem, with no fields.
 */
package booklist.model;

public class BookListBase {
}
