/*
 * A Swing page with a null layout that places caller-made or pooled controls at absolute bounds,
 * styles them from per-page default fonts, colors and borders, and binds them to document data
 * through many kinds of visual facet. Static pools supply reusable text fields, text areas, combo
 * boxes and popup boxes once initPools has run. Initialization hooks set status bits and, when the
 * document's started operation is named "Design", attach a designer that listens to the mouse on
 * child controls and installs export and save rules. Language changes re-resolve fonts, re-run a
 * locale-specific initVisualControls method found by reflection, and may mirror component
 * positions for right-to-left locales. A focus listener switches the input method to an alternate
 * locale while a registered control holds focus and restores it on the next focus change.
 */
package so.kernel.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import so.aref.AbstractArefObject;
import so.aref.ArefObject;
import so.i18n.MultiLinguisticListener;
import so.kernel.Util;
import so.kernel.client.elf.ElfVisualPage;
import so.kernel.client.lookup.RestrictedLookupChain;
import so.kernel.client.lookup.RestrictedLookupChain.Field;
import so.kernel.client.lookup.util.LookupSlowTable;
import so.kernel.client.lookup.util.LookupSlowTableViewModel;
import so.kernel.client.lookup.util.LookupTable;
import so.kernel.client.lookup.util.LookupTableModel;
import so.kernel.client.pool.KComboBoxPool;
import so.kernel.client.pool.KPopupBoxPool;
import so.kernel.client.pool.KTextAreaScrollPool;
import so.kernel.client.pool.KTextFieldPool;
import so.kernel.client.skinParsers.ClientSkinProperties;
import so.kernel.client.skinParsers.FontRewriteSkinParser;
import so.kernel.client.swing.model.ArefComboBoxTableViewModel;
import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;
import so.kernel.client.swing.model.ReferenceComboBoxTableViewModel;
import so.kernel.client.swing.model.RestrictArefComboBoxModel;
import so.kernel.client.swing.model.RestrictArefComboBoxModelWithCriteria;
import so.kernel.client.swing.model.RestrictComboBoxModel;
import so.kernel.client.swing.model.RestrictComboBoxModelWithCriteria;
import so.kernel.client.swing.model.RestrictHTComboBoxModel;
import so.kernel.client.swing.model.RestrictHTComboBoxModelWithCriteria;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.DefaultReferenceModel;
import so.kernel.core.Document;
import so.kernel.core.KDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.ReferenceObject;
import so.kernel.core.Rule;
import so.kernel.core.RuleInterface;
import so.kernel.core.VisualFacet;
import so.kernel.core.aref.AbstractArefModel;
import so.kernel.core.aref.ArefModel;
import so.kernel.core.client.facets.AbstractVisualFacet;
import so.kernel.core.client.facets.DecimalDocument;
import so.kernel.core.client.facets.TextAreaDocument;
import so.kernel.core.client.facets.TextDocument;
import so.kernel.core.client.facets.VisualFacetBigDecimal;
import so.kernel.core.client.facets.VisualFacetDecimalNumberFormated;
import so.kernel.core.client.facets.VisualFacetEditableCalendarChooser;
import so.kernel.core.client.facets.VisualFacetHistoryComboBox;
import so.kernel.core.client.facets.VisualFacetJCheckbox;
import so.kernel.core.client.facets.VisualFacetJComboBox;
import so.kernel.core.client.facets.VisualFacetJEditableComboBox;
import so.kernel.core.client.facets.VisualFacetJEditableComboBoxAdvanced;
import so.kernel.core.client.facets.VisualFacetJEditableComboBoxAdvancedMultiData;
import so.kernel.core.client.facets.VisualFacetJInteger;
import so.kernel.core.client.facets.VisualFacetJLabel;
import so.kernel.core.client.facets.VisualFacetJTextComponent;
import so.kernel.core.client.facets.VisualFacetJTextField;
import so.kernel.core.client.facets.VisualFacetKImageViewer;
import so.kernel.core.client.facets.VisualFacetKTextAreaScroll;
import so.kernel.core.client.facets.VisualFacetToggleButtonGroup;
import so.kernel.core.client.rules.KR_SuspendOperationDone;
import so.kernel.core.events.client.VisualPageEvent;
import so.kernel.core.format.BigDecimalFormat;
import so.kernel.core.format.TextPatternFormatter;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.kernel.core.ht.HTObject;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.swing.KChart;
import so.swing.KComboBox;
import so.swing.KImageViewer;
import so.swing.KLabel;
import so.swing.KPasswordField;
import so.swing.KPopupBox;
import so.swing.KTablePanel;
import so.swing.KTextAreaScroll;
import so.swing.KTextField;
import so.swing.KTitleStripe;
import so.swing.PopupEditor;
import so.swing.i18n.format.DateFormatProxy;
import so.swing.model.HiddenComboBoxSorter;
import so.util.DebugOutput;
import so.util.StringUtil;
import so.util.WeakCollection;

/**
 * The page is its own multilingual listener: the constructor registers it with Resources, so
 * languageChanged runs on each language switch, and intermediateReinit rebuilds labels and title
 * stripes while that switch is in progress.
 */
public class KVisualPage extends VisualPage implements MultiLinguistic, Comparable, MultiLinguisticListener,
        ElfVisualPage {

    private static final long serialVersionUID = -8733810552505960880L;
    /**
     * The four pools are static, so every page in the JVM shares them; they stay null until
     * initPools runs, and the static getters below dereference them without a check.
     */
    private static KTextFieldPool textFieldPool;
    private static KTextAreaScrollPool textAreaScrollPool;
    private static KComboBoxPool comboBoxPool;
    private static KPopupBoxPool popupBoxPool;

    /**
     * Locks on the class so two threads cannot both create the same pool; each pool is created
     * only when still null, so repeated calls keep the pools and whatever components they already
     * hold.
     */
    static void initPools() {
        synchronized (KVisualPage.class) {
            if (textFieldPool == null) {
                textFieldPool = new KTextFieldPool();
            }
            if (textAreaScrollPool == null) {
                textAreaScrollPool = new KTextAreaScrollPool();
            }
            if (comboBoxPool == null) {
                comboBoxPool = new KComboBoxPool();
            }
            if (popupBoxPool == null) {
                popupBoxPool = new KPopupBoxPool();
            }
        }
    }

    /**
     * Throws NullPointerException if initPools has not run yet, because the pool field is still
     * null; the same holds for the three getters that follow.
     */
    protected static KTextField getKTextField() {
        return textFieldPool.getKTextField();
    }

    protected static KTextAreaScroll getKTextAreaScroll() {
        return textAreaScrollPool.getKTextAreaScroll();
    }

    protected static KComboBox getKComboBox() {
        return comboBoxPool.getKComboBox();
    }

    protected static KPopupBox getKPopupBox() {
        return popupBoxPool.getKPopupBox();
    }

    /**
     * Unlike the protected getters, these return the pool object itself and simply return null
     * before initPools has run.
     */
    public static KTextFieldPool getTextFieldPool() {
        return textFieldPool;
    }

    public static KTextAreaScrollPool getTextAreaScrollPool() {
        return textAreaScrollPool;
    }

    public static KComboBoxPool getComboBoxPool() {
        return comboBoxPool;
    }

    public static KPopupBoxPool getPopupBoxPool() {
        return popupBoxPool;
    }
    /**
     * Read once when the class loads; only the exact, case-sensitive string "true" enables it.
     * When enabled, fonts missing from the skin stay null, and the init and repaint methods then
     * leave the control's own font untouched.
     */
    private static final boolean allowEmptyDefaultFonts = "true".equals(ClientSkinProperties.getSkinProperty("AllowEmptyDefaultFontsInKVisualPage"));
    /**
     * These border instances are shared by every page and control that uses them, so they must not
     * be changed in place.
     */
    public static final Border emptyBorder = BorderFactory.createEmptyBorder();
    public static final Border underlineFieldBorderGray = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray);
    /**
     * An alias of the gray underline, not a separate entry in the borders list.
     */
    public static final Border underlineFieldBorder = underlineFieldBorderGray;
    public static final Border underlineFieldBorderRed = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.red);
    public static final Border underlineFieldBorderYellow = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.yellow);
    public static final Border underlineFieldBorderBlue = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.blue);
    public static final Border underlineFieldBorderBlack = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black);
    public static final Border raisedBevelBorder = BorderFactory.createRaisedBevelBorder();
    public static final Border loweredBevelBorder = BorderFactory.createLoweredBevelBorder();
    public static final Border etchedBorder = BorderFactory.createEtchedBorder();

    /**
     * Index order is part of the contract: the defaults below pick entries by position, get(0) for
     * the empty border, get(6) for the lowered bevel and get(7) for the raised bevel, so
     * reordering this list silently changes those defaults.
     */
    public static final List<Border> borders = Collections.unmodifiableList(Arrays.asList(new Border[]{
                emptyBorder,
                underlineFieldBorderGray,
                underlineFieldBorderRed,
                underlineFieldBorderYellow,
                underlineFieldBorderBlue,
                underlineFieldBorderBlack,
                loweredBevelBorder,
                raisedBevelBorder,
                etchedBorder
            }));
    /**
     * Parallel to borders by index, so borderNames.get(i) is the display name of borders.get(i);
     * for example index 6 pairs "3D lowered" with loweredBevelBorder. Both lists must change
     * together.
     */
    public static final List<String> borderNames = Collections.unmodifiableList(Arrays.asList(new String[]{
                "None",
                "Underlined gray",
                "Underlined red",
                "Underlined yellow",
                "Underlined blue",
                "Underlined black",
                "3D lowered",
                "3D raised",
                "Etched"
            }));
    /**
     * Fallback fonts that initDefaultFonts uses when the skin gives no font for a key and empty
     * fonts are not allowed.
     */
    public static final Font defaultFont = new Font("Dialog", Font.BOLD, 12);
    public static final Font defaultLabelFont = new Font("Times New Roman", Font.BOLD, 14);
    public static final Font defaultBigFont = new Font("SansSerif", Font.BOLD | Font.ITALIC, 15);
    /**
     * The data set attached by attachDataSet; it is also written to and read back from the desktop
     * stream ahead of the superclass state.
     */
    private DataSet attached;
    /**
     * Created lazily by getComboBoxToolTipChanging and released in destroy; null means no combo
     * box has a tooltip listener from this page.
     */
    private ComboBoxToolTipChanging itemHandler;
    /**
     * The border used for plain text area scroll panes, list selectors and table panels; changing
     * it affects only controls initialized afterwards.
     */
    private Border pageDefaultBorder = loweredBevelBorder;
    /**
     * Page-level opacity and colors used by the plain JTextArea, KListSelector and KTablePanel
     * helpers, not by the text field defaults below.
     */
    private boolean opaque = false;
    private Color foregroundColor = Color.black;
    private Color backgroundColor = new Color(236, 236, 240);
    private Color warningForegroundColor = Color.black;
    private Color warningBackgroundColor = Color.yellow;
    /**
     * Filled from the skin by initDefaultFonts in the constructor; null here only until then, or
     * afterwards when empty fonts are allowed and the skin has none.
     */
    private Font defaultJLabelFont = null;
    /**
     * new Color(int) keeps only the low 24 bits and is always opaque, so the 0xff prefixes in this
     * block carry no alpha and 0x00000000 below yields opaque black.
     */
    private Color defaultJLabelForeground = new Color(0xff4b0f88);
    private Color defaultJLabelBackground = new Color(0x00000000);
    /**
     * Labels stay see-through because this flag is false, not because of their background color.
     */
    private boolean defaultJLabelOpaque = false;
    /**
     * Index 0 of borders, the empty border.
     */
    private Border defaultJLabelBorder = KVisualPage.borders.get(0);
    private Font defaultKTitleStripeFont = null;
    private Color defaultKTitleStripeForeground = Color.white;
    private Color defaultKTitleStripeBackground = new Color(0xff330099);
    private boolean defaultKTitleStripeOpaque = true;
    /**
     * Index 7 of borders, the raised bevel.
     */
    private Border defaultKTitleStripeBorder = KVisualPage.borders.get(7);
    /**
     * Gradient parameters for title stripes; they are applied only when both gradient_c1 and
     * gradient_c2 are non-null, so leaving either color null disables the gradient.
     */
    private int gradient_x1;
    private int gradient_y1;
    private Color gradient_c1;
    private int gradient_x2;
    private int gradient_y2;
    private Color gradient_c2;
    private int gradient_op;
    /**
     * Text field defaults used by the combo box, text area scroll, check box, radio button and
     * image viewer helpers; the lowered bevel at index 6 is the default border here.
     */
    private Font defaultJTextFieldFont = null;
    private Color defaultJTextFieldForeground = new Color(0xff000033);
    private Color defaultJTextFieldBackground = new Color(0xffebe9ed);
    private boolean defaultJTextFieldOpaque = false;
    private Border defaultJTextFieldBorder = KVisualPage.borders.get(6);
    /**
     * Error, warning and focused variants are stored here and exposed through public getters; of
     * these, defaultFocusedJTextFieldBorder is also handed to controls as their real border by
     * several init helpers.
     */
    private Color defaultErrorJTextFieldForeground = new Color(0xff000033);
    private Color defaultErrorJTextFieldBackground = new Color(0xffff9f9f);
    private boolean defaultErrorJTextFieldOpaque = true;
    private Border defaultErrorJTextFieldBorder = KVisualPage.borders.get(6);
    private Color defaultWarningJTextFieldForeground = new Color(0xff000033);
    private Color defaultWarningJTextFieldBackground = new Color(0xffffff99);
    private boolean defaultWarningJTextFieldOpaque = true;
    private Border defaultWarningJTextFieldBorder = KVisualPage.borders.get(6);
    private Color defaultFocusedJTextFieldForeground = new Color(0xff000033);
    private Color defaultFocusedJTextFieldBackground = new Color(0xffdedefd);
    private boolean defaultFocusedJTextFieldOpaque = true;
    private Border defaultFocusedJTextFieldBorder = KVisualPage.borders.get(6);
    private Color defaultFocusedErrorJTextFieldForeground = new Color(0xff000033);
    private Color defaultFocusedErrorJTextFieldBackground = new Color(0xfff7d2f7);
    private boolean defaultFocusedErrorJTextFieldOpaque = true;
    private Border defaultFocusedErrorJTextFieldBorder = KVisualPage.borders.get(6);
    private Color defaultFocusedWarningJTextFieldForeground = new Color(0xff000033);
    private Color defaultFocusedWarningJTextFieldBackground = new Color(0xfff7d2f7);
    private boolean defaultFocusedWarningJTextFieldOpaque = true;
    private Border defaultFocusedWarningJTextFieldBorder = KVisualPage.borders.get(6);

    /**
     * Order matters: the default fonts must exist before any helper styles a control, the null
     * layout makes the absolute setBounds calls in the add helpers stick, and the resize listener
     * and language registration come last.
     */
    public KVisualPage() {
        super();
        initDefaultFonts();
        setLayout(null);
        addResizeEventSupport();
        Resources.addMultiLinguisticListener(this);
    }

    /**
     * Looks up three skin font keys; each may come back null, and unless empty fonts are allowed
     * each missing one is replaced by the matching static fallback.
     */
    private void initDefaultFonts() {
        defaultJLabelFont = FontRewriteSkinParser.getKernelFont("KVisualPage.normal");
        defaultJTextFieldFont = FontRewriteSkinParser.getKernelFont("KVisualPage.text");
        defaultKTitleStripeFont = FontRewriteSkinParser.getKernelFont("KVisualPage.big");
        if (!allowEmptyDefaultFonts) {
            if (defaultJLabelFont == null) {
                defaultJLabelFont = defaultLabelFont;
            }
            if (defaultKTitleStripeFont == null) {
                defaultKTitleStripeFont = defaultBigFont;
            }
            if (defaultJTextFieldFont == null) {
                defaultJTextFieldFont = defaultFont;
            }
        }
    }

    /**
     * Called on a language switch before any reinit; a null result from the substitution keeps the
     * current font, so a font with no replacement for the new locale stays as it was.
     */
    private void reinitDefaultFonts(Locale newL) {
        Font font = FontRewriteSkinParser.substituteIfNecessary(defaultJLabelFont, newL);
        if (font != null) {
            defaultJLabelFont = font;
        }
        font = FontRewriteSkinParser.substituteIfNecessary(defaultKTitleStripeFont, newL);
        if (font != null) {
            defaultKTitleStripeFont = font;
        }
        font = FontRewriteSkinParser.substituteIfNecessary(defaultJTextFieldFont, newL);
        if (font != null) {
            defaultJTextFieldFont = font;
        }
    }

    /**
     * Stores the border only; controls already on the page keep whatever border they received when
     * they were initialized.
     */
    public void setDefaultPageBorder(Border pageDefaultBorder) {
        this.pageDefaultBorder = pageDefaultBorder;
    }

    /**
     * Does not call the inherited setOpaque, so the panel's own opacity is left as it was; the
     * value is stored for list selectors and tables and also overwrites the text field opacity
     * default.
     */
    @Override
    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
        defaultJTextFieldOpaque = opaque;
    }

    /**
     * Affects only plain text areas, list selectors and table panels initialized after this call.
     */
    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Font getDefaultJLabelFont() {
        return defaultJLabelFont;
    }

    public void setDefaultJLabelFont(Font defaultJLabelFont) {
        this.defaultJLabelFont = defaultJLabelFont;
    }

    public Color getDefaultJLabelForeground() {
        return defaultJLabelForeground;
    }

    public Color getDefaultJLabelBackground() {
        return defaultJLabelBackground;
    }

    public boolean getDefaultJLabelOpaque() {
        return defaultJLabelOpaque;
    }

    /**
     * Changes only the defaults; call repaintJLabel to push them onto labels already on the page.
     */
    public void setDefaultJLabelColor(
            Color defaultJLabelForeground, Color defaultJLabelBackground, boolean defaultJLabelOpaque) {
        this.defaultJLabelForeground = defaultJLabelForeground;
        this.defaultJLabelBackground = defaultJLabelBackground;
        this.defaultJLabelOpaque = defaultJLabelOpaque;
    }

    public Border getDefaultJLabelBorder() {
        return defaultJLabelBorder;
    }

    public void setDefaultJLabelBorder(Border defaultJLabelBorder) {
        this.defaultJLabelBorder = defaultJLabelBorder;
    }

    public Font getDefaultKTitleStripeFont() {
        return defaultKTitleStripeFont;
    }

    public void setDefaultKTitleStripeFont(Font defaultKTitleStripeFont) {
        this.defaultKTitleStripeFont = defaultKTitleStripeFont;
    }

    public Color getDefaultKTitleStripeForeground() {
        return defaultKTitleStripeForeground;
    }

    public Color getDefaultKTitleStripeBackground() {
        return defaultKTitleStripeBackground;
    }

    public boolean getDefaultKTitleStripeOpaque() {
        return defaultKTitleStripeOpaque;
    }

    /**
     * Changes only the defaults; repaintKTitleStripe pushes them onto title stripes already on the
     * page.
     */
    public void setDefaultKTitleStripeColor(
            Color defaultKTitleStripeForeground,
            Color defaultKTitleStripeBackground,
            boolean defaultKTitleStripeOpaque) {
        this.defaultKTitleStripeForeground = defaultKTitleStripeForeground;
        this.defaultKTitleStripeBackground = defaultKTitleStripeBackground;
        this.defaultKTitleStripeOpaque = defaultKTitleStripeOpaque;
    }

    public Border getDefaultKTitleStripeBorder() {
        return defaultKTitleStripeBorder;
    }

    public void setDefaultKTitleStripeBorder(Border defaultKTitleStripeBorder) {
        this.defaultKTitleStripeBorder = defaultKTitleStripeBorder;
    }

    /**
     * Stored for later use by the KTitleStripe init helper and repaintKTitleStripe; nothing
     * already on the page is repainted here.
     */
    public void setKTitleStripeBackgroundGradientFilter(
            int gradient_x1, int gradient_y1, Color gradient_c1, int gradient_x2, int gradient_y2, Color gradient_c2, int gradient_op) {
        this.gradient_x1 = gradient_x1;
        this.gradient_y1 = gradient_y1;
        this.gradient_c1 = gradient_c1;
        this.gradient_x2 = gradient_x2;
        this.gradient_y2 = gradient_y2;
        this.gradient_c2 = gradient_c2;
        this.gradient_op = gradient_op;
    }

    public Font getDefaultJTextFieldFont() {
        return defaultJTextFieldFont;
    }

    public void setDefaultJTextFieldFont(Font defaultJTextFieldFont) {
        this.defaultJTextFieldFont = defaultJTextFieldFont;
    }

    public Border getDefaultJTextFieldBorder() {
        return defaultJTextFieldBorder;
    }

    public void setDefaultJTextFieldBorder(Border defaultJTextFieldBorder) {
        this.defaultJTextFieldBorder = defaultJTextFieldBorder;
    }

    public Color getDefaultJTextFieldForeground() {
        return defaultJTextFieldForeground;
    }

    public Color getDefaultJTextFieldBackground() {
        return defaultJTextFieldBackground;
    }

    public boolean getDefaultJTextFieldOpaque() {
        return defaultJTextFieldOpaque;
    }

    /**
     * Stores the colors for later helpers; for controls bound to facets, repaintFields asks each
     * facet to refresh its component's properties.
     */
    public void setDefaultJTextFieldColor(
            Color defaultJTextFieldForeground, Color defaultJTextFieldBackground, boolean defaultJTextFieldOpaque) {
        this.defaultJTextFieldForeground = defaultJTextFieldForeground;
        this.defaultJTextFieldBackground = defaultJTextFieldBackground;
        this.defaultJTextFieldOpaque = defaultJTextFieldOpaque;
    }

    public Color getDefaultErrorJTextFieldForeground() {
        return defaultErrorJTextFieldForeground;
    }

    public Color getDefaultErrorJTextFieldBackground() {
        return defaultErrorJTextFieldBackground;
    }

    public boolean getDefaultErrorJTextFieldOpaque() {
        return defaultErrorJTextFieldOpaque;
    }

    public void setDefaultErrorJTextFieldColor(
            Color defaultErrorJTextFieldForeground, Color defaultErrorJTextFieldBackground, boolean defaultErrorJTextFieldOpaque) {
        this.defaultErrorJTextFieldForeground = defaultErrorJTextFieldForeground;
        this.defaultErrorJTextFieldBackground = defaultErrorJTextFieldBackground;
        this.defaultErrorJTextFieldOpaque = defaultErrorJTextFieldOpaque;
    }

    public Border getDefaultErrorJTextFieldBorder() {
        return defaultErrorJTextFieldBorder;
    }

    public void setDefaultErrorJTextFieldBorder(Border defaultErrorJTextFieldBorder) {
        this.defaultErrorJTextFieldBorder = defaultErrorJTextFieldBorder;
    }

    public Color getDefaultWarningJTextFieldForeground() {
        return defaultWarningJTextFieldForeground;
    }

    public Color getDefaultWarningJTextFieldBackground() {
        return defaultWarningJTextFieldBackground;
    }

    public boolean getDefaultWarningJTextFieldOpaque() {
        return defaultWarningJTextFieldOpaque;
    }

    public void setDefaultWarningJTextFieldColor(
            Color defaultWarningJTextFieldForeground, Color defaultWarningJTextFieldBackground, boolean defaultWarningJTextFieldOpaque) {
        this.defaultWarningJTextFieldForeground = defaultWarningJTextFieldForeground;
        this.defaultWarningJTextFieldBackground = defaultWarningJTextFieldBackground;
        this.defaultWarningJTextFieldOpaque = defaultWarningJTextFieldOpaque;
    }

    public Border getDefaultWarningJTextFieldBorder() {
        return defaultWarningJTextFieldBorder;
    }

    public void setDefaultWarningJTextFieldBorder(Border defaultWarningJTextFieldBorder) {
        this.defaultWarningJTextFieldBorder = defaultWarningJTextFieldBorder;
    }

    public Border getDefaultFocusedJTextFieldBorder() {
        return defaultFocusedJTextFieldBorder;
    }

    public void setDefaultFocusedJTextFieldBorder(Border defaultFocusedJTextFieldBorder) {
        this.defaultFocusedJTextFieldBorder = defaultFocusedJTextFieldBorder;
    }

    public Color getDefaultFocusedJTextFieldForeground() {
        return defaultFocusedJTextFieldForeground;
    }

    public Color getDefaultFocusedJTextFieldBackground() {
        return defaultFocusedJTextFieldBackground;
    }

    public boolean getDefaultFocusedJTextFieldOpaque() {
        return defaultFocusedJTextFieldOpaque;
    }

    public void setDefaultFocusedJTextFieldColor(
            Color defaultFocusedJTextFieldForeground, Color defaultFocusedJTextFieldBackground, boolean defaultFocusedJTextFieldOpaque) {
        this.defaultFocusedJTextFieldForeground = defaultFocusedJTextFieldForeground;
        this.defaultFocusedJTextFieldBackground = defaultFocusedJTextFieldBackground;
        this.defaultFocusedJTextFieldOpaque = defaultFocusedJTextFieldOpaque;
    }

    public Color getDefaultFocusedErrorJTextFieldForeground() {
        return defaultFocusedErrorJTextFieldForeground;
    }

    public Color getDefaultFocusedErrorJTextFieldBackground() {
        return defaultFocusedErrorJTextFieldBackground;
    }

    public boolean getDefaultFocusedErrorJTextFieldOpaque() {
        return defaultFocusedErrorJTextFieldOpaque;
    }

    public void setDefaultFocusedErrorJTextFieldColor(
            Color defaultFocusedErrorJTextFieldForeground, Color defaultFocusedErrorJTextFieldBackground, boolean defaultFocusedErrorJTextFieldOpaque) {
        this.defaultFocusedErrorJTextFieldForeground = defaultFocusedErrorJTextFieldForeground;
        this.defaultFocusedErrorJTextFieldBackground = defaultFocusedErrorJTextFieldBackground;
        this.defaultFocusedErrorJTextFieldOpaque = defaultFocusedErrorJTextFieldOpaque;
    }

    public Border getDefaultFocusedErrorJTextFieldBorder() {
        return defaultFocusedErrorJTextFieldBorder;
    }

    public void setDefaultFocusedErrorJTextFieldBorder(Border defaultFocusedErrorJTextFieldBorder) {
        this.defaultFocusedErrorJTextFieldBorder = defaultFocusedErrorJTextFieldBorder;
    }

    public Color getDefaultFocusedWarningJTextFieldForeground() {
        return defaultFocusedWarningJTextFieldForeground;
    }

    public Color getDefaultFocusedWarningJTextFieldBackground() {
        return defaultFocusedWarningJTextFieldBackground;
    }

    public boolean getDefaultFocusedWarningJTextFieldOpaque() {
        return defaultFocusedWarningJTextFieldOpaque;
    }

    public void setDefaultFocusedWarningJTextFieldColor(
            Color defaultFocusedWarningJTextFieldForeground, Color defaultFocusedWarningJTextFieldBackground, boolean defaultFocusedWarningJTextFieldOpaque) {
        this.defaultFocusedWarningJTextFieldForeground = defaultFocusedWarningJTextFieldForeground;
        this.defaultFocusedWarningJTextFieldBackground = defaultFocusedWarningJTextFieldBackground;
        this.defaultFocusedWarningJTextFieldOpaque = defaultFocusedWarningJTextFieldOpaque;
    }

    public Border getDefaultFocusedWarningJTextFieldBorder() {
        return defaultFocusedWarningJTextFieldBorder;
    }

    public void setDefaultFocusedWarningJTextFieldBorder(Border defaultFocusedWarningJTextFieldBorder) {
        this.defaultFocusedWarningJTextFieldBorder = defaultFocusedWarningJTextFieldBorder;
    }

    /**
     * Every registered facet must be an AbstractVisualFacet, or the cast throws
     * ClassCastException; the facets refresh their own components and a single repaint of the page
     * follows.
     */
    public void repaintFields() {
        for (int i = 0; i < countFacets(); i++) {
            AbstractVisualFacet<?> facet = (AbstractVisualFacet<?>) getFacet(i);
            facet.updateComponentProperties();
        }
        repaint();
    }

    /**
     * Walks only the page's direct children, so labels nested in panels are not restyled; every
     * direct child must be a JComponent or the cast throws ClassCastException.
     */
    public void repaintJLabel() {
        for (int i = 0; i < getComponentCount(); i++) {
            JComponent c = (JComponent) getComponent(i);
            if (c instanceof JLabel) {
                // A null font is skipped so labels keep their own font when no default exists.
                if (defaultJLabelFont != null) {
                    c.setFont(defaultJLabelFont);
                }
                c.setForeground(defaultJLabelForeground);
                c.setBackground(defaultJLabelBackground);
                c.setOpaque(defaultJLabelOpaque);
                c.setBorder(defaultJLabelBorder);
            }
        }
        repaint();
    }

    /**
     * The font and foreground go to the stripe's inner label while background, opacity and border
     * go to the stripe itself; like repaintJLabel, it looks only at direct children.
     */
    public void repaintKTitleStripe() {
        for (int i = 0; i < getComponentCount(); i++) {
            JComponent c = (JComponent) getComponent(i);
            if (c instanceof KTitleStripe) {
                if (defaultKTitleStripeFont != null) {
                    ((KTitleStripe) c).getLabel().setFont(defaultKTitleStripeFont);
                }
                ((KTitleStripe) c).getLabel().setForeground(defaultKTitleStripeForeground);
                c.setBackground(defaultKTitleStripeBackground);
                c.setOpaque(defaultKTitleStripeOpaque);
                c.setBorder(defaultKTitleStripeBorder);
                // Reapplies the gradient only when both colors are set; otherwise the stripe keeps
                // whatever gradient it already has.
                if (gradient_c1 != null && gradient_c2 != null) {
                    ((KTitleStripe) c).setBackgroundGradientFilter(
                            gradient_x1, gradient_y1, gradient_c1, gradient_x2, gradient_y2, gradient_c2, gradient_op);
                }
            }
        }
        repaint();
    }
//----------------------------------------------------------------------------------
//   Biurko
//----------------------------------------------------------------------------------
    protected AbstractDesigner designer = null;
    /**
     * Bit flags ORed into status as each initialization phase completes; isInitFacetsDone is the
     * only method here that reads them back.
     */
    private static final int INIT_FACETS_DONE_STATUS = 0x0001;
    private static final int INIT_RULES_DONE_STATUS = 0x0002;
    private static final int INIT_GUI_DONE_STATUS = 0x0004;
    private Rule designerRule = null;
    private int status;
    /**
     * Set by the first pageFocused call so the first-focus work runs once per page.
     */
    private boolean firstFocusGained = false;

    public AbstractDesigner getDesigner() {
        return designer;
    }

    /**
     * Assigns the field as well as returning the designer, so subclasses that override it should
     * keep both effects.
     */
    protected AbstractDesigner createDesigner() {
        designer = AbstractDesigner.createDesigner(this);
        return designer;
    }

    /**
     * Runs at most once per page while designer is null, and only if the document has a started
     * operation whose name equals "Design"; otherwise the page stays in normal mode.
     */
    private void addDesigner() {
        if (designer == null && getDocument().getStartedOperation() != null
                && getDocument().getStartedOperation().getName().equals("Design")) {
            if (logLevel >= 10) {
                DebugOutput.print(" KVisualPage.addDesigner() for " + getDocument().getName());
            }
            designer = createDesigner();
            designerRule = new RuleSaveNewDesign(designer);

            // Only direct children get listeners; a text area or list inside a scroll pane gets
            // them on the inner view so that clicks on the visible content reach the designer.
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);

                // When the inner text area is missing, the scroll wrapper itself takes the
                // listeners so the control can still be selected.
                if (c instanceof KTextAreaScroll) {
                    KTextAreaScroll scroll = (KTextAreaScroll) c;
                    if (scroll.getTextArea() != null) {
                        scroll.getTextArea().addMouseListener(designer);
                        scroll.getTextArea().addMouseMotionListener(designer);
                    } else {
                        c.addMouseListener(designer);
                        c.addMouseMotionListener(designer);
                    }
                } else if (c instanceof JScrollPane) {
                    JScrollPane scroll = (JScrollPane) c;
                    if (scroll.getViewport() != null && scroll.getViewport().getView() != null) {
                        scroll.getViewport().getView().addMouseListener(designer);
                        scroll.getViewport().getView().addMouseMotionListener(designer);
                    } else {
                        c.addMouseListener(designer);
                        c.addMouseMotionListener(designer);
                    }
                } else if (c instanceof JLabel || c instanceof JTextField || c instanceof JPanel || c instanceof JButton || c instanceof JComboBox
                        || c instanceof JCheckBox) {
                    // Child types outside these checks, for example a KPopupBox or KTitleStripe
                    // not derived from one of them, receive no designer listeners.
                    c.addMouseListener(designer);
                    c.addMouseMotionListener(designer);
                }
            }

            // The save rule is bound to FINAL_ACTION_REQUESTED and the two export rules to kernel
            // events 1224 and 1225; zapDesigner looks them up by the same classes and events.
            Document document = getDocument();
            document.addRule(designerRule, KernelEventConstants.FINAL_ACTION_REQUESTED);
            document.addRule(new RuleExportDesign(designer), new KernelEvent(1224));
            document.addRule(new RuleExportDesignToULA(designer), new KernelEvent(1225));
            // The document-level check avoids a second KR_SuspendOperationDone when the document
            // already has one registered for OPERATION_DONE.
            RuleInterface already = document.getAssignableRule(KR_SuspendOperationDone.class, KernelEventConstants.OPERATION_DONE);
            if (already == null) {
                document.addRule(new KR_SuspendOperationDone(), KernelEventConstants.OPERATION_DONE, Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Unlike addDesigner, walks the whole component tree breadth-first, so listeners that
     * addDesigner attached to nested text areas and viewport views are removed too; removing a
     * listener that was never added has no effect in AWT.
     */
    private void zapDesigner() {
        if (designer != null) {
            if (logLevel >= 10) {
                DebugOutput.print(" KVisualPage.zapDesigner() for " + getDocument().getName());
            }
            Deque<Component> v = new LinkedList<Component>();
            v.add(this);
            while (!v.isEmpty()) {
                Component c = v.removeFirst();
                c.removeMouseListener(designer);
                c.removeMouseMotionListener(designer);

                if (c instanceof Container) {
                    Container t = (Container) c;
                    for (int i = 0; i < t.getComponentCount(); i++) {
                        v.add(t.getComponent(i));
                    }
                }
            }// while

            // Rules are looked up by the same class and event pairs addDesigner used; the suspend
            // rule is removed only if present.
            Document document = getDocument();
            document.removeRule(designerRule);
            document.removeRule(document.getAssignableRule(RuleExportDesign.class, new KernelEvent(1224)));
            document.removeRule(document.getAssignableRule(RuleExportDesignToULA.class, new KernelEvent(1225)));
            RuleInterface already = document.getAssignableRule(KR_SuspendOperationDone.class, KernelEventConstants.OPERATION_DONE);
            if (already != null) {
                document.removeRule(already);
            }
            // Clearing both fields lets a later addDesigner install a fresh designer.
            designer = null;
            designerRule = null;
        }
    }

    /**
     * Popup menu contributions come only from the designer, so outside design mode the menu is
     * left unchanged.
     */
    @Override
    public void composePopupMenu(MouseEvent event, JPopupMenu popupMenu) {
        if (designer != null) {
            designer.composePopupMenu(event, popupMenu);
        }
    }

    @Override
    public void decomposePopupMenu(JPopupMenu popupMenu) {
        if (designer != null) {
            designer.decomposePopupMenu(popupMenu);
        }
    }
//----------------------------------------------------------------------------------

//----------------------------------------------------------------------------------
//   Metody przeciążalne
//----------------------------------------------------------------------------------
    public void initFacets() {
    }

    /**
     * Empty hook called by initializeFacets right after initFacets.
     */
    public void initHelp() {
    }

    /**
     * Empty hook for subclasses; initializeRules is final, so rule setup belongs here.
     */
    public void initRules() {
    }
//----------------------------------------------------------------------------------

//----------------------------------------------------------------------------------
//   Inicjacja
//----------------------------------------------------------------------------------
    @Override
    protected void initializeGUI() {
        // The designer can only attach to controls that already exist on the page, so it is added
        // here rather than in the constructor.
        addDesigner();
        status |= INIT_GUI_DONE_STATUS;
    }

    @Override
    protected void initializeFacets() {
        // initFacets runs before initHelp, so help texts can refer to facets created there.
        initFacets();
        initHelp();
        status |= INIT_FACETS_DONE_STATUS;
    }

    /**
     * Final so the status bit is always set; subclasses add rules through initRules.
     */
    @Override
    protected final void initializeRules() {
        initRules();
        status |= INIT_RULES_DONE_STATUS;
    }

    /**
     * The comparison with zero is reliable because the flag is a small positive bit.
     */
    protected boolean isInitFacetsDone() {
        return (status & INIT_FACETS_DONE_STATUS) > 0;
    }
//----------------------------------------------------------------------------------

//----------------------------------------------------------------------------------
//   Strona otrzymała fokus
//----------------------------------------------------------------------------------
    protected void focusGained() {
    }

    /**
     * Empty hook called once, on the first pageFocused, after one resize event has been fired.
     */
    protected void firstFocusGained() {
    }
//----------------------------------------------------------------------------------

//----------------------------------------------------------------------------------
//    Ikona
//----------------------------------------------------------------------------------
    @Override
    public void setBackgroundImage(Icon image, boolean tile) {
        // With tile false the page is resized to the icon's size, so image must be non-null in
        // that case.
        super.setBackgroundImage(image, tile);
        if (!tile) {
            setSize(image.getIconWidth(), image.getIconHeight());
        }
    }

    @Override
    public void setBackgroundImage(Icon bgIcon, int type) {
        super.setBackgroundImage(bgIcon, type);
        // IMAGE_TOP_LEFT resizes the page to the icon, as the non-tiled boolean variant does.
        if (type == IMAGE_TOP_LEFT) {
            setSize(bgIcon.getIconWidth(), bgIcon.getIconHeight());
        }
    }
//----------------------------------------------------------------------------------

//----------------------------------------------------------------------------------
//   Metody upraszczające korzystanie z komponentów
//----------------------------------------------------------------------------------
    private ComboBoxToolTipChanging getComboBoxToolTipChanging() {
        // Locks on the page so two threads cannot each create a handler; after destroy clears the
        // field, the next call creates a fresh one.
        synchronized (this) {
            if (itemHandler == null) {
                itemHandler = new ComboBoxToolTipChanging();
            }
            return itemHandler;
        }
    }

    /**
     * Applies the label defaults except the border, which only repaintJLabel sets; a null default
     * font leaves the label's font alone.
     */
    protected void init(JLabel label, String toolTipText) {
        label.setOpaque(defaultJLabelOpaque);
        label.setForeground(defaultJLabelForeground);
        label.setBackground(defaultJLabelBackground);
        if (defaultJLabelFont != null) {
            label.setFont(defaultJLabelFont);
        }
        label.setToolTipText(toolTipText);
    }

    /**
     * Styles the label but does not add it to the page.
     */
    protected JLabel createLabel(String labelText) {
        JLabel label = new JLabel(labelText);
        init(label, null);
        return label;
    }

    /**
     * Every add helper funnels through here, so a subclass overriding this method sees each
     * control the helpers place.
     */
    public void addPageControl(Component c) {
        super.add(c);
    }

    /**
     * Bounds first, then styling, then insertion; the label and its tooltip come from the caller.
     */
    public void add(int x, int y, int width, int height, JLabel label, String toolTipText) {
        label.setBounds(x, y, width, height);
        init(label, toolTipText);
        addPageControl(label);
    }

    public void add(int x, int y, int width, int height, JLabel label) {
        add(x, y, width, height, label, null);
    }

    /**
     * Creates a label with the given text and applies the same defaults with no tooltip.
     */
    public void add(int x, int y, int width, int height, String labelText) {
        add(x, y, width, height, new JLabel(labelText));
    }

    /**
     * A null background selects the page default; any other color overrides it for this stripe
     * only. The gradient, when configured, is applied on top.
     */
    protected void init(KTitleStripe titleStripe, Color background) {
        JLabel label = titleStripe.getLabel();
        if (defaultKTitleStripeFont != null) {
            label.setFont(getDefaultKTitleStripeFont());
        }
        label.setForeground(getDefaultKTitleStripeForeground());
        if (background == null) {
            titleStripe.setBackground(getDefaultKTitleStripeBackground());
        } else {
            titleStripe.setBackground(background);
        }
        label.setBackground(getDefaultKTitleStripeForeground());
        titleStripe.setOpaque(getDefaultKTitleStripeOpaque());
        titleStripe.setBorder(getDefaultKTitleStripeBorder());
        if (gradient_c1 != null && gradient_c2 != null) {
            titleStripe.setBackgroundGradientFilter(
                    gradient_x1, gradient_y1, gradient_c1, gradient_x2, gradient_y2, gradient_c2, gradient_op);
        }
    }

    protected void init(KTitleStripe titleStripe) {
        init(titleStripe, null);
    }

    /**
     * Builds and styles the stripe without adding it to the page.
     */
    protected KTitleStripe createTitleStripe(JLabel label, Insets insets, Color background) {
        KTitleStripe titleStripe = new KTitleStripe(label, insets);
        init(titleStripe, background);
        return titleStripe;
    }

    protected KTitleStripe createTitleStripe(JLabel label, Insets insets) {
        return createTitleStripe(label, insets, null);
    }

    protected KTitleStripe createTitleStripe(JLabel label, Color background) {
        return createTitleStripe(label, null, background);
    }

    /**
     * The (Color) cast picks the Color overload; a bare null would match both the Insets and Color
     * overloads and fail to compile.
     */
    protected KTitleStripe createTitleStripe(JLabel label) {
        //Kolor domyślny podany jako null
        return createTitleStripe(label, (Color) null);
    }

    protected KTitleStripe createTitleStripe(String labelText, Insets insets, Color background) {
        return createTitleStripe(new JLabel(labelText), insets, background);
    }

    protected KTitleStripe createTitleStripe(String labelText, Color background) {
        return createTitleStripe(new JLabel(labelText), background);
    }

    protected KTitleStripe createTitleStripe(String labelText, Insets insets) {
        return createTitleStripe(new JLabel(labelText), insets);
    }

    protected KTitleStripe createTitleStripe(String labelText) {
        //Kolor domyślny podany jako null i insets jako null
        return createTitleStripe(new JLabel(labelText), null, null);
    }

    /**
     * All addTitleStripe overloads end in the KTitleStripe-and-Color variant, with a null
     * background meaning the page default.
     */
    public void addTitleStripe(int x, int y, int width, int height, String labelText) {
        addTitleStripe(x, y, width, height, new JLabel(labelText), null);
    }

    public void addTitleStripe(int x, int y, int width, int height, String labelText, Color background) {
        addTitleStripe(x, y, width, height, new JLabel(labelText), background);
    }

    public void addTitleStripe(int x, int y, int width, int height, JLabel label) {
        addTitleStripe(x, y, width, height, label, null);
    }

    /**
     * This path uses the single-argument KTitleStripe constructor, so no insets are given.
     */
    public void addTitleStripe(int x, int y, int width, int height, JLabel label, Color background) {
        KTitleStripe titleStripe = new KTitleStripe(label);
        addTitleStripe(x, y, width, height, titleStripe, background);
    }

    public void addTitleStripe(int x, int y, int width, int height, KTitleStripe titleStripe) {
        addTitleStripe(x, y, width, height, titleStripe, null);
    }

    /**
     * Styled before its bounds are set and before it joins the page.
     */
    public void addTitleStripe(int x, int y, int width, int height, KTitleStripe titleStripe, Color background) {
        init(titleStripe, background);
        titleStripe.setBounds(x, y, width, height);
        addPageControl(titleStripe);
    }

    /**
     * The panel is transparent and only draws the titled frame; controls placed over it with the
     * add helpers become siblings on the page, not children of the panel.
     */
    public void addTitledBorder(int x, int y, int width, int height, String text) {
        JPanel border = new JPanel();
        border.setLayout(null);
        border.setOpaque(false);
        border.setBounds(x, y, width, height);
        border.setBorder(BorderFactory.createTitledBorder(text));
        addPageControl(border);
    }

    /**
     * Sets only the tooltip, an optional font and the focused real border; the text field default
     * colors and border are not applied here.
     */
    protected void init(JTextField textField, String toolTipText, Font font) {
        textField.setToolTipText(toolTipText);
        if (font != null) {
            textField.setFont(font);
        }
        // Only KTextField and KPasswordField take a real border; other JTextField types skip this
        // step.
        if (textField instanceof KTextField) {
            ((KTextField) textField).setRealBorder(defaultFocusedJTextFieldBorder);
        } else if (textField instanceof KPasswordField) {
            ((KPasswordField) textField).setRealBorder(defaultFocusedJTextFieldBorder);
        }
    }

    protected void init(JTextField textField, String toolTipText) {
        init(textField, toolTipText, null);
    }

    public void add(int x, int y, int width, int height, JTextField textField, String toolTipText) {
        add(x, y, width, height, textField, toolTipText, null);
    }

    /**
     * A null font keeps the field's current font.
     */
    public void add(int x, int y, int width, int height, JTextField textField, String toolTipText, Font font) {
        addPageControl(textField);
        textField.setBounds(x, y, width, height);
        init(textField, toolTipText, font);
    }

    /**
     * Wraps the area in a new scroll pane and returns the pane; callers must add the returned
     * pane, not the text area, to the page.
     */
    protected JScrollPane init(JTextArea textArea, String toolTipText) {
        JScrollPane sp = new JScrollPane();
        sp.setAutoscrolls(false);
        sp.setBorder(pageDefaultBorder);
        textArea.setAlignmentY(JTextArea.TOP_ALIGNMENT);
        textArea.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
        textArea.setForeground(foregroundColor);
        textArea.setBackground(backgroundColor);
        textArea.setToolTipText(toolTipText);
        textArea.setOpaque(defaultJTextFieldOpaque);
        sp.getViewport().add(textArea);
        return sp;
    }

    public void add(int x, int y, int width, int height, JTextArea textArea, String toolTipText) {
        JScrollPane sp = init(textArea, toolTipText);
        sp.setBounds(x, y, width, height);
        addPageControl(sp);
    }

    /**
     * Sets the look on both the wrapper and its inner text area; the inner viewport border is
     * cleared so only the wrapper's border shows.
     */
    protected void init(KTextAreaScroll textAreaScroll, String toolTipText, Font font, boolean lineWrap) {
        textAreaScroll.setOpaque(defaultJTextFieldOpaque);
        textAreaScroll.setForeground(defaultJTextFieldForeground);
        textAreaScroll.setBackground(defaultJTextFieldBackground);
        textAreaScroll.setBorder(defaultJTextFieldBorder);
        textAreaScroll.getScrollPane().setViewportBorder(null);
        JTextArea textArea = textAreaScroll.getTextArea();
        textArea.setForeground(defaultJTextFieldForeground);
        textArea.setBackground(defaultJTextFieldBackground);
        textArea.setToolTipText(toolTipText);
        // With lineWrap false the area's current wrap settings are left as they are rather than
        // switched off.
        if (lineWrap) {
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
        }
        // Font precedence is the given font, then the page default, then the area's own font.
        if (font != null) {
            textArea.setFont(font);
        } else if (defaultJTextFieldFont != null) {
            textArea.setFont(defaultJTextFieldFont);
        }
        // The focused text field border becomes the wrapper's real border, as for the other K
        // controls.
        textAreaScroll.setRealBorder(getDefaultFocusedJTextFieldBorder());
    }

    protected void init(KTextAreaScroll textAreaScroll, String toolTipText, boolean lineWrap) {
        init(textAreaScroll, toolTipText, null, lineWrap);
    }

    protected void init(KTextAreaScroll textAreaScroll, String toolTipText, Font font) {
        init(textAreaScroll, toolTipText, font, false);
    }

    protected void init(KTextAreaScroll textAreaScroll, String toolTipText) {
        init(textAreaScroll, toolTipText, null);
    }

    public void add(int x, int y, int width, int height, KTextAreaScroll textAreaScroll, String toolTipText) {
        add(x, y, width, height, textAreaScroll, toolTipText, null);
    }

    public void add(int x, int y, int width, int height, KTextAreaScroll textAreaScroll, String toolTipText, Font font) {
        add(x, y, width, height, textAreaScroll, toolTipText, font, false);
    }

    public void add(
            int x, int y, int width, int height, KTextAreaScroll textAreaScroll, String toolTipText, boolean lineWrap) {
        add(x, y, width, height, textAreaScroll, toolTipText, null, lineWrap);
    }

    public void add(
            int x, int y, int width, int height, KTextAreaScroll textAreaScroll, String toolTipText, Font font, boolean lineWrap) {
        init(textAreaScroll, toolTipText, font, lineWrap);
        textAreaScroll.setBounds(x, y, width, height);
        addPageControl(textAreaScroll);
    }

    /**
     * The combo box gets the text field defaults, not the label defaults.
     */
    protected void init(JComboBox comboBox, String toolTipText) {
        if (defaultJTextFieldFont != null) {
            comboBox.setFont(defaultJTextFieldFont);
        }
        comboBox.setForeground(defaultJTextFieldForeground);
        comboBox.setBackground(defaultJTextFieldBackground);
        comboBox.setOpaque(defaultJTextFieldOpaque);
        comboBox.setBorder(defaultJTextFieldBorder);
        // For a KComboBox the switch border receives the border just set, the text field default,
        // and the focused border becomes its real border.
        if (comboBox instanceof KComboBox) {
            ((KComboBox) comboBox).setSwitchBorder(comboBox.getBorder());
            ((KComboBox) comboBox).setRealBorder(defaultFocusedJTextFieldBorder);
        }
        comboBox.setToolTipText(toolTipText);
    }

    public void add(int x, int y, int width, int height, JComboBox comboBox, String toolTipText) {
        init(comboBox, toolTipText);
        comboBox.setBounds(x, y, width, height);
        addPageControl(comboBox);
    }

    /**
     * Mixes defaults on purpose: label font and foreground for the text, text field background,
     * opacity and border for the box. The text doubles as the tooltip, and the group is joined
     * only when one is given.
     */
    protected void init(JCheckBox checkBox, ButtonGroup buttonGroup, String text) {
        if (defaultJLabelFont != null) {
            checkBox.setFont(defaultJLabelFont);
        }
        checkBox.setForeground(defaultJLabelForeground);
        checkBox.setBackground(defaultJTextFieldBackground);
        checkBox.setOpaque(defaultJTextFieldOpaque);
        checkBox.setBorder(defaultJTextFieldBorder);
        checkBox.setText(text);
        checkBox.setToolTipText(text);
        if (buttonGroup != null) {
            buttonGroup.add(checkBox);
        }
    }

    protected void init(JCheckBox checkBox, String text) {
        init(checkBox, null, text);
    }

    public void add(int x, int y, int width, int height, JCheckBox checkBox, String text) {
        add(x, y, width, height, checkBox, null, text);
    }

    public void add(int x, int y, int width, int height, JCheckBox checkBox, ButtonGroup buttonGroup, String text) {
        init(checkBox, buttonGroup, text);
        checkBox.setBounds(x, y, width, height);
        addPageControl(checkBox);
    }

    /**
     * Same styling rules as the check box helper.
     */
    protected void init(JRadioButton radioButton, ButtonGroup buttonGroup, String text) {
        if (defaultJLabelFont != null) {
            radioButton.setFont(defaultJLabelFont);
        }
        radioButton.setForeground(defaultJLabelForeground);
        radioButton.setBackground(defaultJTextFieldBackground);
        radioButton.setOpaque(defaultJTextFieldOpaque);
        radioButton.setBorder(defaultJTextFieldBorder);
        radioButton.setText(text);
        radioButton.setToolTipText(text);
        if (buttonGroup != null) {
            buttonGroup.add(radioButton);
        }
    }

    protected void init(JRadioButton radioButton, String text) {
        init(radioButton, null, text);
    }

    public void add(int x, int y, int width, int height, JRadioButton radioButton, String text) {
        add(x, y, width, height, radioButton, null, text);
    }

    public void add(int x, int y, int width, int height, JRadioButton radioButton, ButtonGroup buttonGroup, String text) {
        init(radioButton, buttonGroup, text);
        radioButton.setBounds(x, y, width, height);
        addPageControl(radioButton);
    }

    /**
     * Image viewers are always opaque, whatever the page's opacity defaults say.
     */
    protected void init(KImageViewer imageViewer, String toolTipText) {
        imageViewer.setOpaque(true);
        imageViewer.setToolTipText(toolTipText);
        imageViewer.setBackground(defaultJTextFieldBackground);
        imageViewer.setBorder(defaultJTextFieldBorder);
    }

    protected void init(KImageViewer imageViewer) {
        init(imageViewer, null);
    }

    public void add(int x, int y, int width, int height, KImageViewer imageViewer) {
        add(x, y, width, height, imageViewer, null);
    }

    public void add(int x, int y, int width, int height, KImageViewer imageViewer, String toolTipText) {
        init(imageViewer, toolTipText);
        imageViewer.setBounds(x, y, width, height);
        // The image is scaled to the same width and height as the bounds just set.
        imageViewer.scaleToFit(width, height);
        addPageControl(imageViewer);
    }

    protected void init(KChart chart, String toolTipText) {
        chart.setToolTipText(toolTipText);
    }

    public void add(int x, int y, int width, int height, KChart chart, String toolTipText) {
        init(chart, toolTipText);
        addPageControl(chart);
        chart.setBounds(x, y, width, height);
    }

    protected void init(KSimpleGraph graph, String toolTipText) {
        graph.setToolTipText(toolTipText);
    }

    public void add(int x, int y, int width, int height, KSimpleGraph graph, String toolTipText) {
        init(graph, toolTipText);
        addPageControl(graph);
        graph.setBounds(x, y, width, height);
    }

    /**
     * Uses the page-level colors, opacity flag and border rather than the text field defaults.
     */
    protected void init(KListSelector listSelector) {
        listSelector.setBorder(pageDefaultBorder);
        listSelector.setForeground(foregroundColor);
        listSelector.setBackground(backgroundColor);
        listSelector.setOpaque(opaque);
    }

    protected void init(KListSelector listSelector, String toolTipText) {
        init(listSelector);
        listSelector.setToolTipText(toolTipText);
    }

    public void add(int x, int y, int width, int height, KListSelector listSelector, String toolTipText) {
        init(listSelector, toolTipText);
        addPageControl(listSelector);
        listSelector.setBounds(x, y, width, height);
    }

    /**
     * Sets no bounds; the caller must position the selector.
     */
    public void add(KListSelector listSelector) {
        init(listSelector);
        addPageControl(listSelector);
    }

    /**
     * Page-level look plus the focused text field border as the real border.
     */
    protected void init(KTablePanel table) {
        table.setBorder(pageDefaultBorder);
        table.setForeground(foregroundColor);
        table.setBackground(backgroundColor);
        table.setOpaque(opaque);
        table.setRealBorder(defaultFocusedJTextFieldBorder);
    }

    protected void init(KTablePanel table, String toolTipText) {
        init(table);
        table.setToolTipText(toolTipText);
    }

    public void add(int x, int y, int width, int height, KTablePanel table, String toolTipText) {
        init(table, toolTipText);
        addPageControl(table);
        table.setBounds(x, y, width, height);
    }

    /**
     * Sets no bounds; the caller must position the table.
     */
    public void add(KTablePanel table) {
        init(table);
        addPageControl(table);
    }

    protected void init(JButton button, String toolTipText) {
        button.setToolTipText(toolTipText);
    }

    public void add(int x, int y, int width, int height, JButton button, String toolTipText) {
        init(button, toolTipText);
        addPageControl(button);
        button.setBounds(x, y, width, height);
    }

    /**
     * The pattern is resolved to a text formatter through FormatDictionary and wrapped in a
     * TextDocument that the facet installs on the field.
     */
    public VisualFacet<JTextField> addFacetText(JTextField textField, DataField data, String pattern) {
        TextPatternFormatter format = FormatDictionary.getInstance().getTextFormat(pattern);
        VisualFacet<JTextField> facet = new VisualFacetJTextField<JTextField>(data, textField, new TextDocument(format));
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Delegates to the history combo overload with 15 remembered items.
     */
    public VisualFacet<JComboBox> addFacetTextHistory(JComboBox comboBox, DataField data, String pattern, String historyName) {
        TextPatternFormatter format = FormatDictionary.getInstance().getTextFormat(pattern);
        return addFacet(comboBox, data, new TextDocument(format), historyName, 15);
    }

    public VisualFacet<JTextArea> addFacetMemo(KTextAreaScroll textAreaScroll, DataField data) {
        VisualFacet<JTextArea> facet = new VisualFacetKTextAreaScroll(data, textAreaScroll);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * A null or empty pattern falls back to the plain memo facet; otherwise the formatter drives
     * the document, and rows and columns are set only when it reports positive counts.
     */
    public VisualFacet<? extends JTextComponent> addFacetMemo(KTextAreaScroll textAreaScroll, DataField data, String pattern) {
        if (!StringUtil.isEmptyString(pattern)) {
            TextPatternFormatter formatter = FormatDictionary.getInstance().getTextFormat(pattern);
            VisualFacet<JTextArea> facet = new VisualFacetKTextAreaScroll(data, textAreaScroll);
            textAreaScroll.setDocument(new TextAreaDocument(formatter));
            if (formatter.getRowsNumber() > 0) {
                textAreaScroll.setRows(formatter.getRowsNumber());
            }
            if (formatter.getLineCharsNumber() > 0) {
                textAreaScroll.setColumns(formatter.getLineCharsNumber());
            }
            addVisualFacet(facet);
            return facet;
        } else {
            return addFacetMemo(textAreaScroll, data);
        }
    }

    /**
     * Numeric fields are always right-aligned here, regardless of the pattern.
     */
    public VisualFacet<JTextField> addFacetNumeric(JTextField textField, DataField data, String pattern) {
        DecimalFormat format = FormatDictionary.getInstance().getNumericFormat(pattern);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        VisualFacet<JTextField> facet =
                new VisualFacetDecimalNumberFormated<JTextField>(data, textField, format);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * The same facet class as addFacetNumeric; only the format comes from the big decimal
     * dictionary entry.
     */
    public VisualFacet<JTextField> addFacetBigDecimal(JTextField textField, DataField data, String pattern) {
        DecimalFormat format = FormatDictionary.getInstance().getBigDecimalFormat(pattern);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        VisualFacet<JTextField> facet =
                new VisualFacetDecimalNumberFormated<JTextField>(data, textField, format);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * getDateFormat must return a DateFormatProxy for this pattern, or the cast throws
     * ClassCastException.
     */
    public VisualFacet<KPopupBox> addFacetDate(KPopupBox dateBox, DataField data, String pattern) {
        DateFormatProxy format = (DateFormatProxy) FormatDictionary.getInstance().getDateFormat(pattern);
        VisualFacet<KPopupBox> facet = new VisualFacetEditableCalendarChooser(data, dateBox, format);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * The editor length limit is the lookup format's field length.
     */
    public VisualFacet<JComboBox> addFacetReference(KComboBox comboBox, DataField data, DefaultReferenceModel reference, String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, data, reference, format, format.getFieldLength());
    }

    /**
     * Resolves the lookup format from the pattern and uses its field length as the editor limit,
     * as the data field variant does.
     */
    public VisualFacet<JComboBox> addFacetReference(KComboBox comboBox, RestrictedLookupChain chain, RestrictedLookupChain.Field field, String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, chain, field, format, format.getFieldLength());
    }

    /**
     * The field index is turned into a chain field first; the pattern path then matches the field
     * overload.
     */
    public VisualFacet<JComboBox> addFacetReference(KComboBox comboBox, RestrictedLookupChain chain, int fieldIndex, String pattern) {
        RestrictedLookupChain.Field field = chain.getField(fieldIndex);
        return addFacetReference(comboBox, chain, field, pattern);
    }

    /**
     * Historize variants follow the same pattern lookup and field length rule as the reference
     * variants.
     */
    public VisualFacet<JComboBox> addFacetHistorize(KComboBox comboBox, DataField data, DefaultHistorizeModel htModel, String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, data, htModel, format, format.getFieldLength());
    }

    /**
     * The sort column selects a sorted lookup for the chained field in the sort-column addFacet
     * overload.
     */
    public VisualFacet<JComboBox> addFacetHistorize(KComboBox comboBox, RestrictedLookupChain chain, RestrictedLookupChain.Field field, int sortColumn,
            String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, chain, field, sortColumn, format, format.getFieldLength());
    }

    public VisualFacet<JComboBox> addFacetHistorize(KComboBox comboBox, RestrictedLookupChain chain, int fieldIndex, int sortColumn, String pattern) {
        RestrictedLookupChain.Field field = chain.getField(fieldIndex);
        return addFacetHistorize(comboBox, chain, field, sortColumn, pattern);
    }

    /**
     * Aref variants resolve the pattern the same way and pass the format's field length as the
     * limit.
     */
    public VisualFacet<JComboBox> addFacetArefReference(KComboBox comboBox, DataField data, ArefModel refModel, String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, data, refModel, format, format.getFieldLength());
    }

    public VisualFacet<JComboBox> addFacetArefReference(KComboBox comboBox, RestrictedLookupChain chain, int fieldIndex, int sortColumn, String pattern) {
        RestrictedLookupChain.Field field = chain.getField(fieldIndex);
        return addFacetArefReference(comboBox, chain, field, sortColumn, pattern);
    }

    public VisualFacet<JComboBox> addFacetArefReference(KComboBox comboBox, RestrictedLookupChain chain,
            RestrictedLookupChain.Field field, int sortColumn, String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, chain, field, sortColumn, format, format.getFieldLength());
    }

    /**
     * Same path as addFacetArefReference for a data field; only the model parameter's name
     * differs.
     */
    public VisualFacet<JComboBox> addFacetArefHistorize(KComboBox comboBox, DataField data, ArefModel htModel, String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, data, htModel, format, format.getFieldLength());
    }

    public VisualFacet<JComboBox> addFacetArefHistorize(KComboBox comboBox, RestrictedLookupChain chain, int fieldIndex, int sortColumn, String pattern) {
        RestrictedLookupChain.Field field = chain.getField(fieldIndex);
        return addFacetArefHistorize(comboBox, chain, field, sortColumn, pattern);
    }

    public VisualFacet<JComboBox> addFacetArefHistorize(KComboBox comboBox, RestrictedLookupChain chain,
            RestrictedLookupChain.Field field, int sortColumn, String pattern) {
        KLookupModel format = FormatDictionary.getInstance().getLookupFormat(pattern);
        return addFacet(comboBox, chain, field, sortColumn, format, format.getFieldLength());
    }

    /**
     * Every entry becomes a String via String.valueOf, so a null entry shows as "null"; the facet
     * is not editable and outMode is false.
     */
    public VisualFacet<JComboBox> addFacetChoice(JComboBox comboBox, DataField data, Object[] refArray) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < refArray.length; i++) {
            items.add(String.valueOf(refArray[i]));
        }
        VisualFacet<JComboBox> facet = new VisualFacetJComboBox(data, comboBox, false, items);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<KImageViewer> addFacetImage(KImageViewer imageViewer, DataField data) {
        VisualFacet<KImageViewer> facet = new VisualFacetKImageViewer(data, imageViewer);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<JCheckBox> addFacetCheck(JCheckBox checkBox, DataField data) {
        VisualFacet<JCheckBox> facet = new VisualFacetJCheckbox(data, checkBox);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * KLabel and JLabel both get the same JLabel facet; the overloads differ only in the returned
     * type.
     */
    public VisualFacet<KLabel> addFacet(KLabel label, DataField data) {
        VisualFacet<KLabel> facet = new VisualFacetJLabel(data, label);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<JLabel> addFacet(JLabel label, DataField data) {
        VisualFacet<JLabel> facet = new VisualFacetJLabel(data, label);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<KImageViewer> addFacet(KImageViewer imageViewer, DataField data) {
        VisualFacet<KImageViewer> facet = new VisualFacetKImageViewer(data, imageViewer);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * The given document becomes the field's document through the facet, as in addFacetText.
     */
    public VisualFacet<JTextField> addFacet(JTextField textField, DataField data, javax.swing.text.Document doc) {
        VisualFacet<JTextField> facet = new VisualFacetJTextField(data, textField, doc);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Builds a locale DecimalFormat from the format's digit counts. DecimalFormat keeps only the
     * lowest integer digits beyond the maximum, so with getInteger() of 5 the value 123456 formats
     * as 23456 before grouping.
     */
    public VisualFacet<JTextField> addFacet(JTextField textField, DataField data, KNumericFormat nf) {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(DesktopMain.currentLocale());
        format.setMaximumIntegerDigits(nf.getInteger());
        format.setMaximumFractionDigits(nf.getDecimal());
        VisualFacet<JTextField> typedFacet;
        // In the default mode the facet formats values and is told to show getDecimal() fraction
        // digits; in string mode the DecimalDocument filters typed text instead.
        if (!nf.isStrMode()) {
            typedFacet = new VisualFacetDecimalNumberFormated<JTextField>(data, textField, format);
            ((VisualFacetDecimalNumberFormated) typedFacet).setMinimumFractionDigits(nf.getDecimal());
            ((VisualFacetDecimalNumberFormated) typedFacet).setBlank(nf.isBlank());
        } else {
            typedFacet = new VisualFacetJTextField(data, textField, new DecimalDocument(format));
        }
        addVisualFacet(typedFacet);
        // Alignment is changed only when the format asks for right justification; otherwise the
        // field keeps its current alignment.
        if (nf.getRightJustifed()) {
            textField.setHorizontalAlignment(JTextField.RIGHT);
        }
        return typedFacet;
    }

    /**
     * With zero decimals the field becomes an integer facet given the integer digit count;
     * otherwise a BigDecimalFormat copies the locale's pattern and symbols. Example: integer 7 and
     * decimal 2 give at most seven integer and two fraction digits.
     */
    public VisualFacet<JTextField> addFacetBigDecimal(JTextField textField, DataField data, KNumericFormat nf) {
        VisualFacet<JTextField> facet;
        if (nf.getDecimal() == 0) {
            facet = new VisualFacetJInteger<JTextField>(data, textField, nf.getInteger());
            ((VisualFacetJInteger) facet).setBlank(nf.isBlank());
            addVisualFacet(facet);
        } else {
            DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(DesktopMain.currentLocale());
            BigDecimalFormat bigFormat = new BigDecimalFormat(format.toPattern(), format.getDecimalFormatSymbols());
            bigFormat.setMaximumIntegerDigits(nf.getInteger());
            bigFormat.setMaximumFractionDigits(nf.getDecimal());
            facet = new VisualFacetBigDecimal<JTextField>(data, textField, bigFormat);
            ((VisualFacetBigDecimal) facet).setBlank(nf.isBlank());
            addVisualFacet(facet);
        }
        if (nf.getRightJustifed()) {
            textField.setHorizontalAlignment(JTextField.RIGHT);
        }
        return facet;
    }

    public VisualFacet<JTextArea> addFacet(JTextArea textArea, DataField data) {
        VisualFacet<JTextArea> facet = new VisualFacetJTextComponent<JTextArea>(data, textArea);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<JTextArea> addFacet(KTextAreaScroll textAreaScroll, DataField data) {
        VisualFacet<JTextArea> facet = new VisualFacetKTextAreaScroll(data, textAreaScroll);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Defaults to an editable box in out mode.
     */
    public VisualFacet<JComboBox> addFacet(JComboBox comboBox, DataField data, Object[] refArray) {
        return addFacet(comboBox, data, refArray, true);
    }

    public VisualFacet<JComboBox> addFacet(JComboBox comboBox, DataField data, Object[] refArray, boolean editable) {
        return addFacet(comboBox, data, refArray, editable, true);
    }

    /**
     * The combination editable true with outMode false is rejected, leaving three valid pairs. An
     * editable box always gets the editable facet and ignores outMode; a non-editable box passes
     * outMode to VisualFacetJComboBox.
     */
    public VisualFacet<JComboBox> addFacet(JComboBox comboBox, DataField data, Object[] refArray, boolean editable, boolean outMode) {
        Util._assert(!(editable && !outMode),
                "Use addFacet(JComboBox comboBox, DataField data, Object[] refArray, boolean editable, boolean outMode)"
                + " with editable = true and outMode = false. It is impossible.");
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < refArray.length; i++) {
            items.add(String.valueOf(refArray[i]));
        }
        VisualFacet<JComboBox> facet;
        if (editable) {
            facet = new VisualFacetJEditableComboBox(data, comboBox, items);
            addVisualFacet(facet);
        } else {
            facet = new VisualFacetJComboBox(data, comboBox, outMode, items);
            addVisualFacet(facet);
        }
        return facet;
    }

    public VisualFacet<JComboBox> addFacet(
            JComboBox comboBox, DataField data, DefaultReferenceModel reference, String columnName) {
        if (reference != null) {
            // toDataColumnArray must yield a String array for this column, or the cast throws
            // ClassCastException.
            String[] contents = (String[]) reference.toDataColumnArray(columnName, new String[0]);
            VisualFacet<JComboBox> facet = new VisualFacetJEditableComboBox(data, comboBox, Arrays.asList(contents));
            addVisualFacet(facet);
            return facet;
        }
        // Without a reference the list holds one item, the field's current content as text or
        // "n/a" when null, read once at bind time.
        List<String> items = new ArrayList<String>();
        if (data.getContent() != null) {
            items.add(data.getContent().toString());
        } else {
            items.add("n/a");
        }
        VisualFacet<JComboBox> facet = new VisualFacetJEditableComboBox(data, comboBox, items);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<JComboBox> addFacet(
            JComboBox comboBox, RestrictedLookupChain chain, int fieldIndex, String columnName) {
        return addFacet(comboBox, chain, chain.getField(fieldIndex), columnName);
    }

    /**
     * The lookup model is built from the column name alone and supplies both the sort column and
     * the editor's length limit.
     */
    public VisualFacet<JComboBox> addFacet(
            JComboBox comboBox, RestrictedLookupChain chain, Field field, String columnName) {
        KLookupModel lookupModel = new KLookupModel(columnName);
        // chain.init returns the data bound to this field of the chain; it is the data the facet
        // edits.
        Data data = chain.init(field);
        LookupTable lookupTable = (LookupTable) field.getRestrictedLookup();
        boolean fixedTable = lookupTable.isFixedData();
        // A fixed-data lookup shows only the current value, or "n/a" when it is null.
        if (fixedTable) {
            String[] contents = new String[1];
            if (data.getContent() != null) {
                contents[0] = data.getContent().toString();
            } else {
                contents[0] = "n/a";
            }
            comboBox.setModel(new DefaultComboBoxModel(contents));
        } else {
            LookupTableModel lookupTableModel =
                    new LookupTableModel(lookupTable, lookupModel);
            // An unknown sort column name yields -1 from findColumn, so sorting falls back to the
            // first column.
            int index = lookupTableModel.findColumn(lookupModel.getSortColumnName());
            if (index == -1) {
                index = 0;
            }
            HiddenComboBoxSorter model = new HiddenComboBoxSorter(index, lookupTableModel);
            comboBox.setModel(model);
        }
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet = new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(lookupModel.getFieldLength());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Passes the lookup model's field length as the default editor limit.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, DefaultReferenceModel reference, KLookupModel lookupModel) {
        return addFacet(comboBox, data, reference, lookupModel, lookupModel.getFieldLength());
    }

    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, RestrictedLookupChain chain, Field field, KLookupModel lookupModel) {
        return addFacet(comboBox, chain, field, lookupModel, lookupModel.getFieldLength());
    }

    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, RestrictedLookupChain chain, int fieldIndex, KLookupModel lookupModel) {
        Field field = chain.getField(fieldIndex);
        return addFacet(comboBox, chain, field, lookupModel, lookupModel.getFieldLength());
    }

    /**
     * The anonymous sorter clears the selection when a table change removes the selected value;
     * for example, with "B" selected and the rows reloaded as "A" and "C", no match is found and
     * the selection becomes null.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, RestrictComboBoxModel cbModel, KLookupModel lookupModel, int maxLen) {
        HiddenComboBoxSorter sorter =
                new HiddenComboBoxSorter(cbModel.getShownColumn(), cbModel) {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        super.tableChanged(e);
                        Object value = super.getSelectedItem();
                        if (value != null) {
                            boolean found = false;
                            for (int i = 0; !found && i < super.getSize(); i++) {
                                found = value.equals(super.getElementAt(i));
                            }
                            if (!found) {
                                super.setSelectedItem(null);
                            }
                        }
                    }
                };
        // Mój model
        comboBox.setModel(sorter);
        // The popup takes the lookup model's width and a fixed height of 100; each column gets the
        // same value as its lower and upper range, fixing its width.
        comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
        for (int i = 0; i < lookupModel.size(); i++) {
            comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
        }
        // The table view renders the popup as columns instead of a plain list.
        comboBox.setTableViewInPopup(true);
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(lookupModel.getFieldLength());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Same sorter and popup setup as the RestrictComboBoxModel overload, for a model that also
     * carries criteria.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, RestrictComboBoxModelWithCriteria cbModel, KLookupModel lookupModel, int maxLen) {
        HiddenComboBoxSorter sorter =
                new HiddenComboBoxSorter(cbModel.getShownColumn(), cbModel) {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        super.tableChanged(e);
                        Object value = super.getSelectedItem();
                        if (value != null) {
                            boolean found = false;
                            for (int i = 0; !found && i < super.getSize(); i++) {
                                found = value.equals(super.getElementAt(i));
                            }
                            if (!found) {
                                super.setSelectedItem(null);
                            }
                        }
                    }
                };
        // Mój model
        comboBox.setModel(sorter);
        comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
        for (int i = 0; i < lookupModel.size(); i++) {
            comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
        }
        comboBox.setTableViewInPopup(true);
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(lookupModel.getFieldLength());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * With more than one lookup column and a reference, the popup shows a table of the reference's
     * rows; without a reference only the current value, or "n/a", is offered. In both multi-column
     * cases the tooltip handler is attached.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, DefaultReferenceModel reference, KLookupModel lookupModel, int maxLen) {
        VisualFacet<JComboBox> facet;
        if (lookupModel.size() > 1) {
            // Wariant posiadający odnośnika
            if (reference == null) {
                // Nie ma odnośnika
                String[] contents = new String[1];
                if (data.getContent() != null) {
                    contents[0] = data.getContent().toString();
                } else {
                    contents[0] = "n/a";
                }
                ComboBoxModel model = new DefaultComboBoxModel(contents);
                comboBox.setModel(model);
            } else {
                // Mamy odnośnik
                ComboBoxModel model = new ReferenceComboBoxTableViewModel(reference, lookupModel);
                comboBox.setModel(model);
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
            }
            ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
            handler.addItemListenerToComboBox(comboBox);
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        } else {
            // With one column the box always uses a plain list: either the current value alone or
            // the reference model without the table view, and no tooltip handler.
            if (reference == null) {
                // Nie ma odnośnika
                String[] contents = new String[1];
                if (data.getContent() != null) {
                    contents[0] = data.getContent().toString();
                } else {
                    contents[0] = "n/a";
                }
                comboBox.setModel(new DefaultComboBoxModel(contents));
            } else {
                // Mamy odnośnik
                ReferenceComboBoxTableViewModel model =
                        new ReferenceComboBoxTableViewModel(reference, lookupModel);
                comboBox.setModel(model);
            }
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        }
        return facet;
    }

    /**
     * A fixed-data lookup shows only the current value; otherwise a sorter over the lookup table
     * is used, and the table popup and tooltip handler are added only for more than one column.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, RestrictedLookupChain chain, Field field, KLookupModel lookupModel, int maxLen) {
        Data data = chain.init(field);
        LookupTable lookupTable = (LookupTable) field.getRestrictedLookup();
        boolean fixedTable = lookupTable.isFixedData();
        if (fixedTable) {
            String[] contents = new String[1];
            if (data.getContent() != null) {
                contents[0] = data.getContent().toString();
            } else {
                contents[0] = "n/a";
            }
            comboBox.setModel(new DefaultComboBoxModel(contents));
        } else {
            LookupTableModel lookupTableModel =
                    new LookupTableModel(lookupTable, lookupModel);
            // An unknown sort column name falls back to column 0, as in the column-name overload.
            int index = lookupTableModel.findColumn(lookupModel.getSortColumnName());
            if (index == -1) {
                index = 0;
            }
            HiddenComboBoxSorter model = new HiddenComboBoxSorter(index, lookupTableModel);
            comboBox.setModel(model);
            if (lookupModel.size() > 1) {
                // Mam prawo użyć tabelarycznego wyglądu listy
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
                ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
                handler.addItemListenerToComboBox(comboBox);
            }
        }
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(maxLen);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Passes -1 as the editor limit.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, DefaultReferenceModel reference, KLookupModel lookupModel) {
        return addFacet(comboBox, data, reference, lookupModel, -1);
    }

    /**
     * Binds several data fields to one box; with one lookup column or fewer nothing is bound and
     * null is returned.
     */
    public VisualFacet<JComboBox> addFacet(KComboBox comboBox, DataField[] data, DefaultReferenceModel reference, KLookupModel lookupModel, int maxLen) {
        VisualFacet<JComboBox> facet = null;
        if (lookupModel.size() > 1) {
            // Wariant posiadający odnośnik
            if (reference == null) {
                // Without a reference, a one-row data set is built in which every column holds
                // data[0]'s content, or "n/a" when it is null; with three columns and data[0]
                // equal to "X" the row reads X, X, X.
                List<DataSet> v = new ArrayList<DataSet>();
                DataSet ds = new DataSet();
                for (int i = 0; i < lookupModel.size(); i++) {
                    DataField d = ds.add(lookupModel.getColumnName(i));
                    if (data[0].getContent() != null) {
                        d.tryToSetContent(data[0].getContent());
                    } else {
                        d.tryToSetContent("n/a");
                    }
                }
                v.add(ds);
                ReferenceObject refObject = new ReferenceObject(0, v);
                reference = new DefaultReferenceModel(refObject, null);
            }
            {
                // Mamy odnośnik
                ReferenceComboBoxTableViewModel model = new ReferenceComboBoxTableViewModel(reference, lookupModel);
                comboBox.setModel(model);
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
            }
            ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
            handler.addItemListenerToComboBox(comboBox);
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvancedMultiData<JComboBox>(data, comboBox, lookupModel);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        }
        return facet;
    }

    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, RestrictedLookupChain chain, Field field, KLookupModel lookupModel) {
        return addFacet(comboBox, data, chain, field, lookupModel, -1);
    }

    /**
     * The chain field's data must be one of the given data fields, compared by identity, or
     * IllegalArgumentException is thrown before the box is touched.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, RestrictedLookupChain chain, Field field, KLookupModel lookupModel, int maxLen) {
        Data fieldData = chain.init(field);
        boolean contained = false;
        for (int i = 0; !contained && i < data.length; i++) {
            contained = fieldData == data[i];
        }
        if (!contained) {
            throw new IllegalArgumentException("Missing field data form multiple data");
        }
        // Beyond that check, the model setup matches the single-data chain overload; the facet
        // then edits all the given data fields.
        LookupTable lookupTable = (LookupTable) field.getRestrictedLookup();
        boolean fixedTable = lookupTable.isFixedData();
        if (fixedTable) {
            String[] contents = new String[1];
            if (fieldData.getContent() != null) {
                contents[0] = fieldData.getContent().toString();
            } else {
                contents[0] = "n/a";
            }
            comboBox.setModel(new DefaultComboBoxModel(contents));
        } else {
            LookupTableModel lookupTableModel =
                    new LookupTableModel(lookupTable, lookupModel);
            int index = lookupTableModel.findColumn(lookupModel.getSortColumnName());
            if (index == -1) {
                index = 0;
            }
            HiddenComboBoxSorter model = new HiddenComboBoxSorter(index, lookupTableModel);
            comboBox.setModel(model);
            if (lookupModel.size() > 1) {
                // Mam prawo użyć tabelarycznego wyglądu listy
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
                ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
                handler.addItemListenerToComboBox(comboBox);
            }
        }
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvancedMultiData<JComboBox>(data, comboBox, lookupModel);
        facet.setMaxLen(maxLen);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<JComboBox> addFacet(
            JComboBox comboBox, DataField data, DefaultHistorizeModel htModel, String columnName) {
        return null;
    }

    /**
     * Passes the lookup model's field length as the default editor limit.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, DefaultHistorizeModel htModel, KLookupModel lookupModel) {
        return addFacet(comboBox, data, htModel, lookupModel, lookupModel.getFieldLength());
    }

    /**
     * Passes the lookup model's field length as the default editor limit.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, RestrictedLookupChain chain, Field field,
            int sortColumn, KLookupModel lookupModel) {
        return addFacet(comboBox, chain, field, sortColumn, lookupModel, lookupModel.getFieldLength());
    }

    /**
     * Same sorter and popup setup as the RestrictComboBoxModel overload, for a historized model.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, RestrictHTComboBoxModel cbModel, KLookupModel lookupModel, int maxLen) {
        HiddenComboBoxSorter sorter =
                new HiddenComboBoxSorter(cbModel.getShownColumn(), cbModel) {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        super.tableChanged(e);
                        Object value = super.getSelectedItem();
                        if (value != null) {
                            boolean found = false;
                            for (int i = 0; !found && i < super.getSize(); i++) {
                                found = value.equals(super.getElementAt(i));
                            }
                            if (!found) {
                                super.setSelectedItem(null);
                            }
                        }
                    }
                };
        // Mój model
        comboBox.setModel(sorter);
        comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
        for (int i = 0; i < lookupModel.size(); i++) {
            comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
        }
        comboBox.setTableViewInPopup(true);
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(lookupModel.getFieldLength());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Same sorter and popup setup as the RestrictComboBoxModel overload, for a historized model
     * with criteria.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, RestrictHTComboBoxModelWithCriteria cbModel, KLookupModel lookupModel, int maxLen) {
        HiddenComboBoxSorter sorter =
                new HiddenComboBoxSorter(cbModel.getShownColumn(), cbModel) {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        super.tableChanged(e);
                        Object value = super.getSelectedItem();
                        if (value != null) {
                            boolean found = false;
                            for (int i = 0; !found && i < super.getSize(); i++) {
                                found = value.equals(super.getElementAt(i));
                            }
                            if (!found) {
                                super.setSelectedItem(null);
                            }
                        }
                    }
                };
        // Mój model
        comboBox.setModel(sorter);
        comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
        for (int i = 0; i < lookupModel.size(); i++) {
            comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
        }
        comboBox.setTableViewInPopup(true);
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(lookupModel.getFieldLength());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Mirrors the DefaultReferenceModel overload with a historize model: table view only with more
     * than one column and a model, plain list otherwise, tooltip handler only with more than one
     * column.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, DefaultHistorizeModel htModel, KLookupModel lookupModel, int maxLen) {
        VisualFacet<JComboBox> facet;
        if (lookupModel.size() > 1) {
            // Wariant posiadający odnośnik
            if (htModel == null) {
                // Nie ma odnośnika
                String[] contents = new String[1];
                if (data.getContent() != null) {
                    contents[0] = data.getContent().toString();
                } else {
                    contents[0] = "n/a";
                }
                ComboBoxModel model = new DefaultComboBoxModel(contents);
                comboBox.setModel(model);
            } else {
                // Mamy odnośnik
                ComboBoxModel model = new HistorizeComboBoxTableViewModel(htModel, lookupModel);
                comboBox.setModel(model);
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
            }
            ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
            handler.addItemListenerToComboBox(comboBox);
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        } else {
            if (htModel == null) {
                // Nie ma odnośnika
                String[] contents = new String[1];
                if (data.getContent() != null) {
                    contents[0] = data.getContent().toString();
                } else {
                    contents[0] = "n/a";
                }
                comboBox.setModel(new DefaultComboBoxModel(contents));
            } else {
                // Mamy odnośnik
                HistorizeComboBoxTableViewModel model =
                        new HistorizeComboBoxTableViewModel(htModel, lookupModel);
                comboBox.setModel(model);
            }
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        }
        return facet;
    }

    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, RestrictedLookupChain chain, Field field,
            int sortColumn, KLookupModel lookupModel, int maxLen) {
        Data data = chain.init(field);
        // The sort column selects which sorted lookup the field returns; it must be a
        // LookupSlowTable for the cast to hold.
        LookupSlowTable slowTable = (LookupSlowTable) field.getSortedRestrictedLookup(sortColumn);
        boolean fixedTable = slowTable.isFixedData();
        if (fixedTable) {
            String[] contents = new String[1];
            if (data.getContent() != null) {
                contents[0] = data.getContent().toString();
            } else {
                contents[0] = "n/a";
            }
            comboBox.setModel(new DefaultComboBoxModel(contents));
        } else {
            // Mój model
            LookupSlowTableViewModel model = new LookupSlowTableViewModel(slowTable, lookupModel);
            comboBox.setModel(model);
            if (lookupModel.size() > 1) {
                // Mam prawo użyć tabelarycznego wyglądu listy
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
                ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
                handler.addItemListenerToComboBox(comboBox);
            }
        }
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(maxLen);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Passes -1 as the editor limit.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, DefaultHistorizeModel htModel, KLookupModel lookupModel) {
        return addFacet(comboBox, data, htModel, lookupModel, -1);
    }

    /**
     * Multi-data historize binding; with one lookup column or fewer nothing is bound and null is
     * returned.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, DefaultHistorizeModel htModel, KLookupModel lookupModel, int maxLen) {
        VisualFacet<JComboBox> facet = null;
        if (lookupModel.size() > 1) {
            // Wariant posiadający odnośnik
            if (htModel == null) {
                // Unlike the reference variant, column i takes data[i]'s content; columns beyond
                // the data array, or with null content, get "n/a". With three columns and data
                // holding "A" and a null, the row reads A, n/a, n/a.
                List<String> columns = new ArrayList<String>();
                final List<Object> values = new ArrayList<Object>();
                for (int i = 0; i < lookupModel.size(); i++) {
                    columns.add(lookupModel.getColumnName(i));
                    if (i < data.length && data[i].getContent() != null) {
                        values.add(data[i].getContent());
                    } else {
                        values.add("n/a");
                    }
                }
                // A one-row table held in memory: it reports no sorted column and is always ready,
                // and its indexOfImpl and whereInsertImpl return row 0 only for a value equal to
                // that column's entry, otherwise -1.
                HTObject htObject = new HTObject() {

                    public int getSortedColumn() {
                        return -1;
                    }

                    public int getColumnCount() {
                        return columns.size();
                    }

                    public String getColumnName(int column) {
                        return columns.get(column);
                    }

                    public int getRowCount() {
                        return 1;
                    }

                    public Object getValueAt(int row, int column) {
                        if (row < 0 || row > 1) {
                            throw new ArrayIndexOutOfBoundsException(row);
                        } else {
                            return values.get(column);
                        }
                    }

                    // Null matches null, so a column whose value is null is found when searching
                    // for null.
                    protected int indexOfImpl(Object value, int column) {
                        Object val = values.get(column);
                        if ((val == null && value == null) || (val != null && val.equals(value))) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                    protected int whereInsertImpl(Object value, int column) {
                        Object val = values.get(column);
                        if ((val == null && value == null) || (val != null && val.equals(value))) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                    public boolean isReady() {
                        return true;
                    }

                    // The three task methods run the task at once on the caller's thread, because
                    // the data is already in memory and nothing needs loading.
                    public void addTask(Runnable task) {
                        if (task != null) {
                            task.run();
                        }
                    }

                    public void runReaderTask(Runnable task) {
                        if (task != null) {
                            task.run();
                        }
                    }

                    public boolean addReaderTask(Runnable task) {
                        if (task != null) {
                            task.run();
                        }
                        return true;
                    }
                };
                // The synthetic table replaces the missing model, so the table view below always
                // has a source.
                htModel = new DefaultHistorizeModel(htObject, null);
            }
            {
                // Mamy odnośnik
                HistorizeComboBoxTableViewModel model = new HistorizeComboBoxTableViewModel(htModel, lookupModel);
                comboBox.setModel(model);
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
            }
            ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
            handler.addItemListenerToComboBox(comboBox);
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvancedMultiData<JComboBox>(data, comboBox, lookupModel);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        }
        return facet;
    }

    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, RestrictedLookupChain chain, Field field,
            int sortColumn, KLookupModel lookupModel) {
        return addFacet(comboBox, data, chain, field, sortColumn, lookupModel, -1);
    }

    /**
     * Same identity check as the other multi-data chain overload, then the sorted slow-table setup
     * of the single-data sort-column overload.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, RestrictedLookupChain chain, Field field,
            int sortColumn, KLookupModel lookupModel, int maxLen) {
        Data fieldData = chain.init(field);
        boolean contained = false;
        for (int i = 0; !contained && i < data.length; i++) {
            contained = fieldData == data[i];
        }
        if (!contained) {
            throw new IllegalArgumentException("Missing field data form multiple data");
        }
        LookupSlowTable slowTable = (LookupSlowTable) field.getSortedRestrictedLookup(sortColumn);
        boolean fixedTable = slowTable.isFixedData();
        if (fixedTable) {
            String[] contents = new String[1];
            if (fieldData.getContent() != null) {
                contents[0] = fieldData.getContent().toString();
            } else {
                contents[0] = "n/a";
            }
            comboBox.setModel(new DefaultComboBoxModel(contents));
        } else {
            // Mój model
            LookupSlowTableViewModel model = new LookupSlowTableViewModel(slowTable, lookupModel);
            comboBox.setModel(model);
            if (lookupModel.size() > 1) {
                // Mam prawo użyć tabelarycznego wyglądu listy
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
                ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
                handler.addItemListenerToComboBox(comboBox);
            }
        }
        VisualFacetJEditableComboBoxAdvancedMultiData<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvancedMultiData<JComboBox>(data, comboBox);
        facet.setMaxLen(maxLen);
        addVisualFacet(facet);
        return facet;
    }

    public VisualFacet<JComboBox> addFacet(
            JComboBox comboBox, DataField data, ArefModel arefModel, String columnName) {
        return null;
    }

    /**
     * Passes the lookup model's field length as the default editor limit.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, ArefModel arefModel, KLookupModel lookupModel) {
        return addFacet(comboBox, data, arefModel, lookupModel, lookupModel.getFieldLength());
    }

    /**
     * Same sorter and popup setup as the RestrictComboBoxModel overload, for an aref model.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, RestrictArefComboBoxModel cbModel, KLookupModel lookupModel, int maxLen) {
        HiddenComboBoxSorter sorter =
                new HiddenComboBoxSorter(cbModel.getShownColumn(), cbModel) {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        super.tableChanged(e);
                        Object value = super.getSelectedItem();
                        if (value != null) {
                            boolean found = false;
                            for (int i = 0; !found && i < super.getSize(); i++) {
                                found = value.equals(super.getElementAt(i));
                            }
                            if (!found) {
                                super.setSelectedItem(null);
                            }
                        }
                    }
                };
        // Mój model
        comboBox.setModel(sorter);
        comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
        for (int i = 0; i < lookupModel.size(); i++) {
            comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
        }
        comboBox.setTableViewInPopup(true);
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(lookupModel.getFieldLength());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Same sorter and popup setup as the RestrictComboBoxModel overload, for an aref model with
     * criteria.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, RestrictArefComboBoxModelWithCriteria cbModel, KLookupModel lookupModel, int maxLen) {
        HiddenComboBoxSorter sorter =
                new HiddenComboBoxSorter(cbModel.getShownColumn(), cbModel) {

                    @Override
                    public void tableChanged(TableModelEvent e) {
                        super.tableChanged(e);
                        Object value = super.getSelectedItem();
                        if (value != null) {
                            boolean found = false;
                            for (int i = 0; !found && i < super.getSize(); i++) {
                                found = value.equals(super.getElementAt(i));
                            }
                            if (!found) {
                                super.setSelectedItem(null);
                            }
                        }
                    }
                };
        // Mój model
        comboBox.setModel(sorter);
        comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
        for (int i = 0; i < lookupModel.size(); i++) {
            comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
        }
        comboBox.setTableViewInPopup(true);
        VisualFacetJEditableComboBoxAdvanced<JComboBox> facet =
                new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
        facet.setMaxLen(lookupModel.getFieldLength());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Mirrors the DefaultReferenceModel overload with an aref model: table view only with more
     * than one column and a model, plain list otherwise.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField data, ArefModel arefModel, KLookupModel lookupModel, int maxLen) {
        VisualFacet<JComboBox> facet;
        if (lookupModel.size() > 1) {
            // Wariant posiadający odnośnik
            if (arefModel == null) {
                // Nie ma odnośnika
                String[] contents = new String[1];
                if (data.getContent() != null) {
                    contents[0] = data.getContent().toString();
                } else {
                    contents[0] = "n/a";
                }
                ComboBoxModel model = new DefaultComboBoxModel(contents);
                comboBox.setModel(model);
            } else {
                // Mamy odnośnik
                ComboBoxModel model = new ArefComboBoxTableViewModel(arefModel, lookupModel);
                comboBox.setModel(model);
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
            }
            ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
            handler.addItemListenerToComboBox(comboBox);
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        } else {
            if (arefModel == null) {
                // Nie ma odnośnika
                String[] contents = new String[1];
                if (data.getContent() != null) {
                    contents[0] = data.getContent().toString();
                } else {
                    contents[0] = "n/a";
                }
                comboBox.setModel(new DefaultComboBoxModel(contents));
            } else {
                // Mamy odnośnik
                ArefComboBoxTableViewModel model =
                        new ArefComboBoxTableViewModel(arefModel, lookupModel);
                comboBox.setModel(model);
            }
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvanced<JComboBox>(data, comboBox);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        }
        return facet;
    }

    /**
     * Passes -1 as the editor limit.
     */
    public VisualFacet<JComboBox> addFacet(
            KComboBox comboBox, DataField[] data, ArefModel arefModel, KLookupModel lookupModel) {
        return addFacet(comboBox, data, arefModel, lookupModel, -1);
    }

    /**
     * Multi-data aref binding; with one lookup column or fewer nothing is bound and null is
     * returned.
     */
    public VisualFacet<JComboBox> addFacet(KComboBox comboBox, DataField[] data, ArefModel arefModel, KLookupModel lookupModel, int maxLen) {
        ArefModel reference = arefModel;
        VisualFacet<JComboBox> facet = null;
        if (lookupModel.size() > 1) {
            // Wariant posiadający odnośnik
            if (reference == null) {
                // As in the historize variant, column i takes data[i]'s content, or "n/a" when
                // missing or null.
                List<String> columns = new ArrayList<String>();
                final List<Object> values = new ArrayList<Object>();
                for (int i = 0; i < lookupModel.size(); i++) {
                    columns.add(lookupModel.getColumnName(i));
                    if (i < data.length && data[i].getContent() != null) {
                        values.add(data[i].getContent());
                    } else {
                        values.add("n/a");
                    }
                }
                // The same one-row, always-ready table as the historize variant, with sorting
                // reported as unsupported for every column.
                ArefObject arefObject = new AbstractArefObject() {

                    public int getSortedColumn() {
                        return -1;
                    }

                    public boolean supportSort(int column) {
                        return false;
                    }

                    public int getColumnCount() {
                        return columns.size();
                    }

                    public String getColumnName(int column) {
                        return columns.get(column);
                    }

                    public int getRowCount() {
                        return 1;
                    }

                    public Object getValueAt(int row, int column) {
                        if (row < 0 || row > 1) {
                            throw new ArrayIndexOutOfBoundsException(row);
                        } else {
                            return values.get(column);
                        }
                    }

                    protected int indexOfImpl(Object value, int column) {
                        Object val = values.get(column);
                        if ((val == null && value == null) || (val != null && val.equals(value))) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                    protected int whereInsertImpl(Object value, int column) {
                        Object val = values.get(column);
                        if ((val == null && value == null) || (val != null && val.equals(value))) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void addTask(Runnable task) {
                        if (task != null) {
                            task.run();
                        }
                    }

                    public void runReaderTask(Runnable task) {
                        if (task != null) {
                            task.run();
                        }
                    }

                    public boolean addReaderTask(Runnable task) {
                        if (task != null) {
                            task.run();
                        }
                        return true;
                    }
                };
                // The synthetic object is wrapped in an anonymous AbstractArefModel so the table
                // view below always has a model.
                reference = new AbstractArefModel(arefObject, null) {
                };
            }
            {
                // Mamy odnośnik
                ArefComboBoxTableViewModel model = new ArefComboBoxTableViewModel(reference, lookupModel);
                comboBox.setModel(model);
                comboBox.setPreferredPopupSize(new Dimension(lookupModel.getWidth(), 100));
                for (int i = 0; i < lookupModel.size(); i++) {
                    comboBox.setRangeAt(i, lookupModel.getColWidth(i), lookupModel.getColWidth(i));
                }
                comboBox.setTableViewInPopup(true);
            }
            ComboBoxToolTipChanging handler = getComboBoxToolTipChanging();
            handler.addItemListenerToComboBox(comboBox);
            VisualFacetJEditableComboBoxAdvanced<JComboBox> typedFacet =
                    new VisualFacetJEditableComboBoxAdvancedMultiData<JComboBox>(data, comboBox, lookupModel);
            typedFacet.setMaxLen(maxLen);
            facet = typedFacet;
            addVisualFacet(facet);
        }
        return facet;
    }

    public VisualFacet<JCheckBox> addFacet(JCheckBox checkBox, DataField data) {
        VisualFacet<JCheckBox> facet = new VisualFacetJCheckbox(data, checkBox);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * The group must hold at least one button, or the first nextElement call throws
     * NoSuchElementException; the buttons after the first in enumeration order are passed to
     * addComponent.
     */
    public VisualFacet<AbstractButton> addFacet(ButtonGroup group, DataField data) {
        VisualFacet<AbstractButton> facet = new VisualFacetToggleButtonGroup(data, group);
        addVisualFacet(facet);
        Enumeration<AbstractButton> elements = group.getElements();
        elements.nextElement();
        while (elements.hasMoreElements()) {
            AbstractButton button = elements.nextElement();
            addComponent(button);
        }
        return facet;
    }

    /**
     * The date and time styles come from the format object rather than from a pattern string.
     */
    public VisualFacet<KPopupBox> addFacet(KPopupBox dateBox, DataField data, KDateTimeFormat format) {
        VisualFacet<KPopupBox> facet = new VisualFacetEditableCalendarChooser(data, dateBox, format.getDateStyle(), format.getTimeStyle());
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Remembers 15 items by default.
     */
    public VisualFacet<JComboBox> addFacet(JComboBox comboBox, DataField data, javax.swing.text.Document fmt, String historyName) {
        return addFacet(comboBox, data, fmt, historyName, 15);
    }

    public VisualFacet<JComboBox> addFacet(
            JComboBox comboBox, DataField data, javax.swing.text.Document fmt, String historyName, int itemsToRemember) {
        VisualFacet<JComboBox> facet = new VisualFacetHistoryComboBox(historyName, data, comboBox, itemsToRemember, fmt);
        addVisualFacet(facet);
        return facet;
    }

    /**
     * Delegates to the inherited lookup by name.
     */
    public DataField getDF(Object name) {
        return super.findDataField(name);
    }

    /**
     * findData must return a DataSet for this name, or the cast throws ClassCastException; de
     * below has the same rule for DataField.
     */
    public DataSet ds(String name) {
        return (DataSet) findData(name);
    }

    public DataField de(String name) {
        return (DataField) findData(name);
    }

    public void attachDataSet(DataSet dataSet) {
        attached = dataSet;
    }

    public DataSet getAttachedDataSet() {
        return attached;
    }

    /**
     * The page's document must be a KDocument, or the cast throws ClassCastException.
     */
    public KDocument getKDocument() {
        return (KDocument) getDocument();
    }

    // Comparable
    public int compareTo(Object o) {
        // Every page compares equal to any object, so a stable sort keeps pages in their original
        // order.
        return 0;
    }

    /**
     * Designer listeners and rules go first, then the combo box tooltip listeners and the global
     * focus listener of the alternative input, then the superclass teardown.
     */
    @Override
    protected void destroy() {
        // Sprzątanie biurka
        zapDesigner();
        // ToolTip
        if (itemHandler != null) {
            // Removes the tooltip listener from every combo box it was added to, so those boxes
            // stop rewriting their tooltips.
            itemHandler.destroy();
            itemHandler = null;
        }
        // The keyboard focus manager is global and would otherwise keep a reference to this
        // listener after the page is destroyed.
        if (globalFocusChangeListener != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(globalFocusChangeListener);
            globalFocusChangeListener = null;
        }
        // The superclass teardown runs last, after this page's own listeners and rules are gone.
        super.destroy();
    }

    protected void addResizeEventSupport() {
        // Each resize of the page fires the same page event that fireResizeEvent builds.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                KVisualPage.this.fireResizeEvent();
            }
        });
    }

    @Override
    protected void pageFocused() {
        super.pageFocused();
        // On the first focus only, one resize event is fired even without an actual resize, then
        // the firstFocusGained hook runs; focusGained follows on every call.
        if (!firstFocusGained) {
            firstFocusGained = true;
            fireResizeEvent();
            firstFocusGained();
        }
        focusGained();
    }

    private void fireResizeEvent() {
        DataSet current = getCurrentDataSet();
        // With no current data set nothing is fired, so resizes before data exists go unreported.
        if (current != null) {
            current.fire(new VisualPageEvent(current, 263, this));
        }
    }

//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
    /**
     * Manewr polegający na dodawaniu sobie listenera do JCombo i zmianie dla
     * niego ToolTipa
     */
    private static class ComboBoxToolTipChanging implements ItemListener {

        /**
         * Tracks the boxes that received this listener so destroy can remove it; the contains
         * check keeps a box from getting the listener twice.
         */
        private final List<JComboBox> comps = new ArrayList<JComboBox>();

        private void addItemListenerToComboBox(JComboBox comboBox) {
            synchronized (comps) {
                if (!comps.contains(comboBox)) {
                    comps.add(comboBox);
                    comboBox.addItemListener(this);
                }
            }
        }

        /**
         * Removes the listener from each tracked box, then forgets them all.
         */
        private void destroy() {
            for (JComboBox comboBox : comps) {
                comboBox.removeItemListener(this);
            }
            comps.clear();
        }

        /**
         * Rebuilds the tooltip as a base text plus the selected value, for example "Client" with
         * "North" selected becomes "Client, North", and a later change to "South" cuts it back to
         * "Client" and gives "Client, South". Selection and deselection events both arrive, but
         * the result depends only on the current selection.
         */
        public void itemStateChanged(ItemEvent e) {
            JComponent component = (JComponent) e.getSource();
            String toolTip = component.getToolTipText();
            // A box without a tooltip keeps having none.
            if (toolTip != null) {
                int i = toolTip.indexOf(", ");
                // Anything from the first ", " on is dropped; the check is i > 0, so a tooltip
                // that starts with ", " is kept whole.
                if (i > 0) {
                    toolTip = toolTip.substring(0, i).trim();
                }
                if (component instanceof JComboBox) {
                    JComboBox comboBox = (JComboBox) component;
                    int row;
                    // With no selection the tooltip is cut back to its base text.
                    if ((row = comboBox.getSelectedIndex()) != -1) {
                        ComboBoxModel model = comboBox.getModel();
                        // Table-backed models show the value in column 1 of the selected row,
                        // whichever column the box displays; other models show the selected
                        // element itself.
                        if (model instanceof TableModel) {
                            toolTip = toolTip + ", " + ((TableModel) model).getValueAt(row, 1);
                        } else {
                            toolTip = toolTip + ", " + model.getElementAt(row);
                        }
                    }
                }
                component.setToolTipText(toolTip);
            }
        }
    }

//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
    // Komponenty, których właściwości ustawiono ręcznie
    private final WeakHashMap<Component, Object> manualProperties = new WeakHashMap<Component, Object>();
    /**
     * The WeakHashMap keys let discarded components drop out without explicit removal. PRESENT is
     * only the shared value marking a key as present.
     */
    private final static Object PRESENT = new Object();

    /**
     * True records the component, false forgets it; WeakHashMap compares keys by equals, which for
     * Swing components is identity.
     */
    public void setComponentPropertiesManual(Component comp, boolean manual) {
        if (manual) {
            manualProperties.put(comp, PRESENT);
        } else {
            manualProperties.remove(comp);
        }
    }

    /**
     * Reports whether the component was last marked manual and is still reachable.
     */
    public boolean getComponentPropertiesManual(Component comp) {
        return manualProperties.containsKey(comp);
    }

    /**
     * Czynnosci przy zapisywaniu strony do strumienia pulpitu.
     */
    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        // The attached data set is written before the superclass state, and loadDesktop reads it
        // back in the same order; changing one side alone breaks the stream.
        sos.writeObject(attached);
        super.saveDesktop(sos);
    }

    /**
     * Czynnosci przy wczytywaniu strony ze strumienia pulpitu.
     */
    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        // Must mirror saveDesktop: the attached data set first, then the superclass state.
        attached = (DataSet) sis.readObject();
        super.loadDesktop(sis);
    }

    public boolean initVisualControlsI18n() {
        // Counted on every call, even when no method is found, so any call enables
        // isI18NVisualControlsEnabled.
        i18nVisualControlsInitCount++;
        Locale locale = DesktopMain.currentLocale();
        Locale oldLocale = DesktopMain.previousLocale();
        // Jeżeli przechodzimy pomiedzy LTR i RTL
        if (oldLocale != null &&
                ComponentOrientation.getOrientation(oldLocale) != ComponentOrientation.getOrientation(locale)) {
            // pozycje wszystkich komponentow powinny ulec zmianie
            reinitSize();
        }
        // Resolves the most specific initVisualControls method for the current locale; none means
        // nothing is run and false is returned.
        Method method = getInitI18nVisualControllsMethod(locale);
        if (method != null) {
            try {
                method.invoke(this);
            } catch (IllegalAccessException ex) {
                // Exceptions from the invoked method are logged and not rethrown, so the page
                // keeps going with whatever that method built before failing.
                Logger.getLogger(KVisualPage.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(KVisualPage.class.getName()).log(Level.SEVERE,
                        null, ex.getTargetException());
            }
            // With auto flip on, the result is that of doAutoFlipOrientation, false when the page
            // has a layout manager; otherwise true.
            return autoFlip ? doAutoFlipOrientation(locale) : true;
        }
        return false;
    }

    protected boolean doAutoFlipOrientation(Locale locale) {
        // Only pages with a null layout are mirrored; a layout manager is expected to handle
        // orientation itself.
        if (getLayout() != null) {
            return false;
        }
        ComponentOrientation orientation = ComponentOrientation.getOrientation(locale);
        if (ComponentOrientation.RIGHT_TO_LEFT.equals(orientation)) {
            // dla komponentow nie posiadajacych LayoutManagera zmieniamy położenie komponentow
            // aby wyglądaly tak samo w innej kulturze
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                if (c != null) {
                    // Mirrors x about the page's preferred width: with a preferred width of 600, a
                    // control at x 50 and width 100 moves to x 450. Mirroring twice at an
                    // unchanged preferred width returns it to x 50.
                    Rectangle rect = c.getBounds();
                    Dimension dim = getPreferredSize();
                    rect.x = dim.width - rect.x - rect.width;
                    c.setBounds(rect);
                }
            }
        }
        return true;
    }

    /**
     * Tries names from most to least specific; for pl_PL with no variant that is
     * initVisualControls_pl_PL_, then _pl_, then _pl_PL, then _pl, and finally the plain
     * initVisualControls.
     */
    private Method getInitI18nVisualControllsMethod(Locale locale) {
        String country = locale.getCountry();
        String language = locale.getLanguage();
        String variant = locale.getVariant();
        // Proba w kolejnosci language_country_variant
        Method method = getInitI18nVisualControls(
                "_" + language + "_" + country + "_" + variant);
        if (method == null) {
            // Proba w kolejnosci language_variant
            method = getInitI18nVisualControls("_" + language + "_" + variant);
        }
        if (method == null) {
            // Proba w kolejnosci language_country
            method = getInitI18nVisualControls("_" + language + "_" + country);
        }
        if (method == null) {
            // Proba w kolejnosci language
            method = getInitI18nVisualControls("_" + language);
        }
        if (method == null) {
            // Proba w kolejnosci bez dodatkow
            method = getInitI18nVisualControls("");
        }
        return method;
    }

    /**
     * getDeclaredMethod sees only methods declared on the runtime class itself, so a subclass of a
     * page class must declare its own initVisualControls methods; only no-argument methods are
     * found.
     */
    private Method getInitI18nVisualControls(String ext) {
        Class<? extends KVisualPage> clazz = getClass();
        try {
            Method method = clazz.getDeclaredMethod("initVisualControls" + ext);
            // setAccessible lets the methods be private.
            method.setAccessible(true);
            return method;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException ex) {
        }
        return null;
    }
    // Wewnętrzny counter zliczający wywołania initVisualControlsI18n
    private int i18nVisualControlsInitCount = 0;

    /**
     * True once initVisualControlsI18n has run at least once; languageChanged skips reinit and
     * only repaints while it is false.
     */
    public boolean isI18NVisualControlsEnabled() {
        return i18nVisualControlsInitCount > 0;
    }

    @Override
    public void intermediateReinit() {
        // Acts only during languageChanged, so other calls to intermediateReinit leave the page
        // unchanged.
        if (languageChanging) {
            // Iterates backwards so removing a child does not shift the indices still to be
            // visited.
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                Component c = getComponent(i);
                if (c instanceof JLabel || c instanceof KTitleStripe) {
                    remove(c);
                }
            }
            // The locale method is expected to recreate the labels and title stripes that were
            // just removed.
            initVisualControlsI18n();
            // Newly created labels and stripes take the page's current orientation.
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                Component c = getComponent(i);
                if (c instanceof JLabel || c instanceof KTitleStripe) {
                    c.applyComponentOrientation(getComponentOrientation());
                }
            }
        }
    }

    @Override
    public void applyComponentOrientation(ComponentOrientation orientation) {
        super.applyComponentOrientation(orientation);
        // Controls registered for alternate input take the orientation of the alternate locale
        // instead of the page's.
        if (altInput != null && localAltFields != null) {
            for (Component c : localAltFields) {
                if (c != null) {
                    c.setComponentOrientation(ComponentOrientation.getOrientation(altInput));
                }
            }
        }
    }
    /**
     * Guards languageChanged against re-entry; intermediateReinit also reads it to tell a language
     * switch from other reinits.
     */
    private boolean languageChanging = false;

    public void languageChanged(Locale locale) {
        // Destroyed pages and nested calls during a switch are ignored.
        if (!isDestroyed() && !languageChanging) {

            // The background scroll pane's viewport is corrected before anything else on a switch.
            if (getBackgroundScrollPane() != null) {
                getBackgroundScrollPane().correctViewport();
            }
            languageChanging = true;
            // Fonts are substituted before any reinit, so recreated controls pick up the new
            // fonts.
            reinitDefaultFonts(locale);
            try {
                // Pages that never ran initVisualControlsI18n only get the repaint.
                if (isI18NVisualControlsEnabled()) {
                    Locale oldLocale = DesktopMain.previousLocale();
                    if (oldLocale != null) {
                        ComponentOrientation oldOrientation = ComponentOrientation.getOrientation(oldLocale);
                        ComponentOrientation newOrientation = ComponentOrientation.getOrientation(locale);
                        // jesli jest autoflip i orientacje sa rozne wykonujemy reinit
                        if (!isAutoFlip() || oldOrientation.equals(newOrientation)) {
                            // An early return skips the repaint as well; the finally block still
                            // clears the flag. Checks are made only when no flip is needed: with
                            // auto flip on and the orientation changing, for example en_US to
                            // ar_EG, reinit always runs.
                            if (oldLocale.equals(locale)) {
                                return;
                            } else {
                                // sprawdźmy czy czasem wywołanie metody initVisualControlsI18n nie zwróci
                                // dokładnie tego samego efektu.
                                Method oldMethod = getInitI18nVisualControllsMethod(oldLocale);
                                // If both locales resolve to the same method, for example en_US
                                // and en_GB when only initVisualControls_en exists, rebuilding
                                // would produce the same page, so reinit is skipped.
                                Method newMethod = getInitI18nVisualControllsMethod(locale);
                                // jesli metody beda rozne wykonujemy reinit
                                if (oldMethod != null && oldMethod.equals(newMethod)) {
                                    return;
                                }
                            }
                        }
                    }// if oldLocale
                    reinit();
                }
                repaint();
            } finally {
                // Cleared in finally so an exception during reinit does not block later language
                // switches.
                languageChanging = false;
            }
        }
    }

    /**
     * Turning auto flip off makes initVisualControlsI18n return true without mirroring, and lets
     * languageChanged skip reinit on orientation changes.
     */
    protected void setAutoFlip(boolean autoFlip) {
        this.autoFlip = autoFlip;
    }

    public boolean isAutoFlip() {
        return autoFlip;
    }
    /**
     * On by default, so null-layout pages are mirrored for right-to-left locales.
     */
    private boolean autoFlip = true;

    /**
     * Help texts are stored on the visual document, not on the page.
     */
    public void setHelp(Data d, String help) {
        getVisualDocument().setHelp(d, help);
    }
//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
    /**
     * Kontekst wejściowy przełączony na lokalizację alternatywną.
     */
    protected static InputContext hackedContext = null;
    /**
     * Lokalizacja przywracana w przełączonym kontekście po zmianie fokusu.
     */
    protected static Locale defaultLocale = null;
    /**
     * Cached for the whole JVM by setAltInputOtherThan; once found, later calls reuse it whatever
     * locale they pass.
     */
    private static Locale otherAvailableLocale = null;
    /**
     * Lokalizacja alternatywna dla wybranych kontrolek.
     */
    protected Locale altInput = null;
    /**
     * Lista kontrolek, których fokus przełącza lokalizację.
     */
    public WeakCollection<Component> localAltFields;

    /**
     * The first call also registers a focus listener on the global keyboard focus manager; destroy
     * removes it.
     */
    public void setAltInput(Locale alt) {
        altInput = alt;
        if (globalFocusChangeListener == null) {
            globalFocusChangeListener = new FocusChangeListener();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(globalFocusChangeListener);
        }
    }

    /**
     * Null when no alternate locale is set.
     */
    public Locale getAltInput() {
        return altInput;
    }

    /**
     * Dla zadanego lokalu szuka innej dostępnej lokalizacji wejścia i ustawia ją
     * jako alternatywną.
     */
    public Locale setAltInputOtherThan(Locale alt) {
        // The search runs only once: it probes a fresh JFrame's input context, prefers that
        // context's current locale when it differs from alt and can be selected, and otherwise
        // takes the first available locale that can be selected and differs from alt.
        if (otherAvailableLocale == null) {
            Locale[] locales = Locale.getAvailableLocales();
            JFrame frame = new JFrame();
            InputContext context = frame.getInputContext();
            Locale oldLocale = context.getLocale();
            // selectInputMethod reports whether the switch succeeded, so a true result marks a
            // locale with a usable input method.
            if (!alt.equals(oldLocale) && oldLocale != null && context.selectInputMethod(oldLocale)) {
                otherAvailableLocale = oldLocale;
            }
            for (int i = 0; i < locales.length && otherAvailableLocale == null; i++) {
                boolean selected = context.selectInputMethod(locales[i]);
                if (selected && !locales[i].equals(alt)) {
                    otherAvailableLocale = locales[i];
                }
            }
            // Puts the probe context back on its original locale after the search.
            context.selectInputMethod(oldLocale);
        }
        // When no other locale is found the page gets no alternate input and null is returned.
        if (otherAvailableLocale != null) {
            // Trzeba zainstalować natychmiast
            setAltInput(otherAvailableLocale);
        }
        return otherAvailableLocale;
    }

    /**
     * Czy dla danej kontrolki zdefiniowano lokalizację alternatywną.
     */
    public boolean isAltInput(Component focusedField) {
        // Uses match, so the editor inside a registered combo box or popup box counts as the
        // registered control.
        if (focusedField != null && localAltFields != null) {
            for (Component c : localAltFields) {
                if (c != null && match(c, focusedField)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Umożliwić zmianę lokalizacji dla kontrolki.
     */
    public void altInput(Component field) {
        // Created on first use; a weak collection lets discarded controls drop out without
        // explicit removal.
        if (localAltFields == null) {
            localAltFields = new WeakCollection<Component>();
        }
        localAltFields.add(field);
    }

    /**
     * Przełączyć lokalizację na alternatywną, jeżeli potrzeba.
     */
    protected void globalFocusChanged(Component newComp) {
        // Only one switched context exists at a time, because the context and saved locale are
        // static; the focus listener restores it before calling here.
        if (hackedContext != null) {
            return;
        }
        if (altInput != null && isAltInput(newComp)) {
            // The current locale is saved so that the next focus change can switch the same
            // context back.
            hackedContext = getInputContext();
            defaultLocale = hackedContext.getLocale();
            hackedContext.selectInputMethod(altInput);
        }
    }

    /**
     * Strona zawierająca komponent.
     */
    private static KVisualPage getVP(Component c) {
        // Climbs the parent chain until a page is found; a component outside any page yields null.
        if (c instanceof KVisualPage) {
            return (KVisualPage) c;
        } else if (c == null) {
            return null;
        } else {
            return KVisualPage.getVP(c.getParent());
        }
    }

    /**
     * Czy c2 jest komponentem c1 lub jego edytorem.
     */
    private boolean match(Component c1, Component c2) {
        // Identical components always match.
        if (c1 == c2) {
            return true;
        }
        // A text field matches a combo box when it is that box's editor component.
        if (c1 instanceof JComboBox && c2 instanceof JTextField) {
            JComboBox comboBox = (JComboBox) c1;
            ComboBoxEditor editor = comboBox.getEditor();
            if (editor != null && editor.getEditorComponent() == c2) {
                return true;
            }
        }
        // For a popup box the answer depends only on its editor component, and a missing editor
        // means no match.
        if (c1 instanceof KPopupBox && c2 instanceof JTextField) {
            KPopupBox popupBox = (KPopupBox) c1;
            PopupEditor editor = popupBox.getPopupEditor();
            if (editor == null) {
                return false;
            } else {
                return editor.getEditorComponent() == c2;
            }
        }
        // Sprawdzenie w odwrotnej kolejności argumentów
        if (c2 instanceof JComboBox && c1 instanceof JTextField) {
            // Only the combo box pair is checked in reverse order; a text field given first never
            // matches a popup box.
            return match(c2, c1);
        }
        return false;
    }
    /**
     * Registered once per page by setAltInput and removed in destroy.
     */
    private FocusChangeListener globalFocusChangeListener = null;

    /**
     * Static so it keeps no reference to the page that registered it; it finds the page owning
     * each newly focused component instead.
     */
    private static class FocusChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // Events with a null new value are ignored, so the input method is only switched when
            // something gains focus.
            Component newComp = (Component) evt.getNewValue();
            if (newComp != null) {
                // Any previously switched context is restored first, so each focus change starts
                // from the default locale.
                if (hackedContext != null) {
                    hackedContext.selectInputMethod(defaultLocale);
                    hackedContext = null;
                    defaultLocale = null;
                }
                // Components outside any page are skipped; otherwise the owning page decides
                // whether to switch to its alternate locale.
                KVisualPage vp = getVP(newComp);
                if (vp != null) {
                    vp.globalFocusChanged(newComp);
                }
            }
        }
    }
}
