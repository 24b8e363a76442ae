package so.swing.model;

import javax.swing.ComboBoxModel;

/**
 * A combo box model whose elements are sorted by their lower-cased text (toString), so it can be
 * searched by halving.
 */
public interface Sorter extends ComboBoxModel {
}
