package so.util.nshaper;

/**
 * Something, such as a text document, that has a digit shape.
 */
public interface NumericalShapeProvider {

    /** @return the digit shape, or null for none */
    NumericalShape getNumericalShape();
}
