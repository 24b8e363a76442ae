package so.util.nshaper;

/**
 * The digit shape of a text pattern. It is only handed on, from the pattern to the editor
 * document (see {@link NumericalShapeProvider}).
 */
public class NumericalShape {
}
