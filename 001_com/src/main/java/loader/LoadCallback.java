package loader;

/**
 * Told of a shelf load; while the shelf holds one, entering edit mode redraws the shelf grid.
 */
public interface LoadCallback {
}
