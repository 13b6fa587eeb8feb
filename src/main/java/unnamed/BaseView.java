package unnamed;

/**
 * Marker for the view half of a screen's view/presenter contract. Each contract's view interface
 * extends it with the calls its presenter makes.
 */
public interface BaseView {
}
