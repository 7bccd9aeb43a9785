/*
 * Adds a book's descriptive fields and its rating, held as text, to BookListInfo; it has no
 * behavior of its own.
 */
package booklist.model;

/**
 * A book found by ISBN in the book-list search, with its rating; it is keyed as "ISBN:" plus isbn.
 */
public class ScoredBook extends BookListInfo {
    public String author;
    public String description;
    public String isbn;
    public String publisher;
    public String score;
}
