/*
 * Client-side editor for one structure controller block, found by its position and looked up again
 * on each query so it always reflects the block entity's current synced data. init builds the tab
 * row, the mode, tier and io switches and the widgets of whichever of five pages is open, then
 * records the mode, row count and row signature the widgets were built from. tick compares those
 * records with the block and rebuilds when they differ, and render rewrites button labels every
 * frame. Most edits go to the server at once as payloads; the typed region and name are also sent
 * on close if they differ from what the block has. Typed box contents, page, scroll, reading and
 * face are saved to a per-controller memory before a page switch and on close, and written back
 * after the next page is built.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.network.StructurePreviews;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PanelGrid;
import com.sellatra.redstonecircuit.structure.PreviewRegion;
import com.sellatra.redstonecircuit.structure.RegionEditor;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructureProductData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The screen behind a structure controller block. Every edit is sent to the
 * server as a {@link RCNetwork.StructureEditPayload}; the screen rebuilds when
 * the block's synced data changes.
 *
 * <p>PANEL is only usable in manual mode and FACES only outside it
 * ({@link IoMode}). Field contents, page, scroll and reading survive page
 * flips and reopening through {@link StructureScreenMemory}.
 */
@OnlyIn(Dist.CLIENT)
public final class StructureBlockScreen extends Screen {

    /**
     * Panel size in GUI pixels; init centres it, so a 480-wide screen gives left = (480 - 340) / 2
     * = 70.
     */
    private static final int WIDTH = 340;
    private static final int HEIGHT = 240;
    /**
     * Table rows visible at once on the faces and output pages; also the scroll step and the
     * margin in the scroll clamp, so with 10 rows the largest scroll is 6.
     */
    private static final int ROWS = 4;

    /**
     * Position of the block being edited; the block entity is fetched from the client level each
     * time it is needed, and render shows the "gone" line when none is there.
     */
    private final BlockPos controller;
    /**
     * Folder paths shown on the files page only, shortened with fit to the space right of their
     * labels.
     */
    private final String structuresPath;
    private final String exportPath;

    /**
     * One of the PAGE_ constants; init and render treat any other value as the region page.
     */
    private int page;
    private static final int PAGE_REGION = 0;
    private static final int PAGE_PANEL = 1;
    private static final int PAGE_FACES = 2;
    private static final int PAGE_FILES = 3;
    private static final int PAGE_OUTPUT = 4;

    /**
     * Direction picked by the face button, shared by the faces and output pages and remembered by
     * ordinal.
     */
    private Direction face = Direction.EAST;
    /**
     * Set when the io switch is pressed and cleared by refreshLabels once the block reports the
     * same io mode; while set, manualMode and page locking follow the request.
     */
    @Nullable private Boolean pendingManual;
    /**
     * Set when the mode switch is pressed and cleared by tick once blockIsRelease matches it;
     * while set, isRelease returns it instead of the block's mode.
     */
    @Nullable private Boolean pendingRelease;
    /**
     * Mode the widgets were last built for; tick rebuilds when isRelease differs. It starts false,
     * so a block already in release mode causes one rebuild on the first tick.
     */
    private boolean builtRelease;
    /**
     * Row count of the open page when the widgets were built; the first thing tick checks for
     * staleness.
     */
    private int builtRows;
    // What the page's rows hold, not just how many -- see StructurePageSignature
    private long builtSignature;
    /**
     * Set by the region box responders when the user types and cleared after init, after applying
     * and after a fill; sendWhatChanged sends the region only while it is set.
     */
    private boolean editedRegion;
    /**
     * Set by the name box responder; cleared by init and by the rename button, and read by
     * sendWhatChanged on close.
     */
    private boolean editedName;
    /**
     * Page, scroll, reading and face are taken from memory only on the first init, so later
     * rebuilds keep changes made inside the screen.
     */
    private boolean restored;
    /**
     * Box contents are written from memory once per page; showPage clears this so the next page's
     * boxes receive them.
     */
    private boolean boxesRestored;
    /**
     * Whether coordinate boxes are read against the controller or region rather than as world
     * coordinates; toggled by the reading button and forced off by fromMe.
     */
    private boolean relative = true;
    /**
     * Index of the first table row shown on the faces and output pages; clamped against the
     * longest table and reset to 0 on a page switch.
     */
    private int scroll;

    /**
     * Top-left corner of the panel; every widget and text position is a StructureLayout offset
     * added to these.
     */
    private int left, top;
    private Button pageRegion, pagePanel, pageFaces, pageFiles, pageOutput;
    private Button modeButton, tierButton, ioButton, faceButton, relativeButton;
    /** Previews, confirms or applies the region, depending on the preview state. */
    private Button operateButton;
    /** Closes the screen. */
    private Button closeButton;
    /** Ends this controller's preview; only shown while one is up. */
    private Button endPreviewButton;
    /** The open page's add button; only active while a preview region is shown. */
    private Button addButton;
    /** Takes the stored structure out of the block; only shown while it holds one. */
    private Button takeOutButton;
    /** Sends the typed region. */
    private Button applyButton;
    /** Moves the region to where the player stands. */
    private Button hereButton;
    /**
     * Region page boxes; each field holds the box last built for it and is null until a page that
     * builds it has been opened.
     */
    private EditBox nameBox, offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ;
    /**
     * Key, cell and strength boxes of the panel, faces and output pages; each of those pages
     * assigns the three cell boxes and the strength box anew.
     */
    private EditBox buttonName, cellX, cellY, cellZ, strengthBox;
    /**
     * Row remove buttons of the open table page, emptied at the start of each init because the
     * rebuild discards the old widgets.
     */
    private final List<Button> removeButtons = new ArrayList<>();

    /** Which panel page is on screen. */
    private int panelPage;
    /** Which panel entry is being edited; -1 means the cells belong to a
     * new one. */
    private int selected = -1;
    /**
     * Removes the selected panel entry; built inactive when nothing is selected.
     */
    private Button removeButton;
    /** Whether the cell boxes were touched since they were last filled, so a
     * refill does not overwrite typed values. */
    private boolean cellEdited;

    /**
     * The title is computed once here from the block's name at construction, or "?" when no block
     * entity is found.
     */
    public StructureBlockScreen(BlockPos controller, String structuresPath, String exportPath) {
        super(Component.translatable("redstonecircuit.structure.screen.title", nameOf(controller)));
        this.controller = controller;
        this.structuresPath = structuresPath;
        this.exportPath = exportPath;
    }

    @Nullable
    private static RedstoneStructureBlockEntity controller(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof RedstoneStructureBlockEntity be ? be : null;
    }

    /**
     * Name for the title and the name box; "?" stands in when the block entity cannot be found.
     */
    private static String nameOf(BlockPos pos) {
        RedstoneStructureBlockEntity be = controller(pos);
        return be == null ? "?" : be.structureName();
    }

    @SuppressWarnings("null")
    @Override
    protected void init() {
        // Centre the panel: with a height of 300, top = (300 - 240) / 2 = 30.
        left = (this.width - WIDTH) / 2;
        top = (this.height - HEIGHT) / 2;
        // The loops on the faces and output pages add four fresh remove buttons each build, so the
        // old ones are dropped first.
        removeButtons.clear();
        // Typed cells outlive the boxes that are about to be replaced.
        String typedX = cellEdited ? live(cellX) : null;
        String typedY = cellEdited ? live(cellY) : null;
        String typedZ = cellEdited ? live(cellZ) : null;

        // Null for a controller that has never been remembered; both the page settings and
        // applyRemembered then skip restoring.
        StructureScreenMemory.Fields remembered = StructureScreenMemory.get(controller);
        if (!restored && remembered != null) {
            restored = true;
            page = remembered.page();
            scroll = remembered.scroll();
            relative = remembered.relative();
            // floorMod keeps a stored ordinal in range: with six directions, 7 becomes 1 and -1
            // becomes 5.
            face = Direction.values()[Math.floorMod(remembered.faceOrdinal(), Direction.values().length)];
        }

        // Five 26-wide tabs at a pitch of 28 start at left + 4, so the last ends at left + 142;
        // the three 62-wide switches at a pitch of 64 then sit at left + 146, 210 and 274 and end
        // at left + 336.
        int tabWidth = 26;
        int tabGap = 2;
        int tabPitch = tabWidth + tabGap;
        int switchWidth = 62;
        int switchGap = 2;
        int switchPitch = switchWidth + switchGap;

        int tabY = top + ly("header.row");
        pageRegion = addRenderableWidget(Button.builder(tab("page.region"),
                        b -> showPage(PAGE_REGION)).bounds(left + 4, tabY, tabWidth, 18).build());
        pagePanel = addRenderableWidget(Button.builder(tab("page.panel"),
                        b -> showPage(PAGE_PANEL)).bounds(left + 4 + tabPitch, tabY, tabWidth, 18).build());
        pageFaces = addRenderableWidget(Button.builder(tab("page.faces"),
                        b -> showPage(PAGE_FACES)).bounds(left + 4 + tabPitch * 2, tabY, tabWidth, 18).build());
        // Tab positions are set here, independently of the page constants, which is why OUTPUT
        // sits fourth and FILES fifth.
        pageOutput = addRenderableWidget(Button.builder(tab("page.output"),
                        b -> showPage(PAGE_OUTPUT)).bounds(left + 4 + tabPitch * 3, tabY, tabWidth, 18).build());
        pageFiles = addRenderableWidget(Button.builder(tab("page.files"),
                        b -> showPage(PAGE_FILES)).bounds(left + 4 + tabPitch * 4, tabY, tabWidth, 18).build());

        // Toggles from isRelease, so a second press before the block catches up flips the pending
        // value rather than the block's old mode; the rebuild shows or hides the size boxes for
        // the new mode.
        modeButton = addRenderableWidget(Button.builder(modeLabel(), b -> {
            boolean next = !isRelease();
            pendingRelease = next;
            send(RCNetwork.StructureEditPayload.flag(controller, RCNetwork.StructureEditPayload.Verb.SET_MODE, next));
            builtRelease = next; // adopted now, so the tick does not rebuild over it
            rebuildWidgets();
        }).bounds(left + 146, tabY, switchWidth, 18).build());
        // Sends the inverse of the block's current tier with no pending state, so the label
        // changes only when synced data arrives; two quick presses both send the same value.
        tierButton = addRenderableWidget(Button.builder(tierLabel(),
                b -> send(RCNetwork.StructureEditPayload.flag(controller, RCNetwork.StructureEditPayload.Verb.SET_TIER, !isCopy())))
                .bounds(left + 146 + switchPitch, tabY, switchWidth, 18).build());
        // Records the requested io mode, sends it and jumps to the page that mode unlocks, manual
        // to PANEL and otherwise FACES; the rebuild in showPage already sees the pending value.
        ioButton = addRenderableWidget(Button.builder(ioLabel(), b -> {
            boolean next = !manualMode();
            pendingManual = next;
            send(RCNetwork.StructureEditPayload.flag(controller, RCNetwork.StructureEditPayload.Verb.SET_IO, next));
            showPage(next ? PAGE_PANEL : PAGE_FACES);
        }).bounds(left + 146 + switchPitch * 2, tabY, switchWidth, 18).build());

        // Tab activity is evaluated at build time through manualMode, so it honours a pending io
        // switch.
        pagePanel.active = !locked(PAGE_PANEL);
        pageFaces.active = !locked(PAGE_FACES);

        // No add button outliving the page that owns it: a stale reference
        // would gate the wrong page's press on another page's condition.
        addButton = null;
        // The builders assign the page's box fields and, on the panel, faces and output pages,
        // addButton; the default also covers a remembered page number outside the constants.
        switch (page) {
            case PAGE_PANEL -> buildPanelPage();
            case PAGE_FACES -> buildFacePage();
            case PAGE_FILES -> buildFilesPage();
            case PAGE_OUTPUT -> buildOutputPage();
            default -> buildRegionPage();
        }
        set(cellX, typedX);
        set(cellY, typedY);
        set(cellZ, typedZ);

        // A locked page offers a button to the page that is usable instead.
        if (locked(page)) {
            // Only PANEL and FACES can be locked, so the target is the other of the two.
            int other = page == PAGE_PANEL ? PAGE_FACES : PAGE_PANEL;
            // The button shares the region page's layout slot for it, whichever page is locked.
            addRenderableWidget(Button.builder(text("locked.goto"),
                            b -> showPage(other))
                    .bounds(left + lx("region.locked.button"), top + ly("region.locked.button"),
                            lw("region.locked.button"), lh("region.locked.button")).build());
        }

        // Runs after the page's own fill, so remembered text replaces defaults and fills; key and
        // strength go through rowBox responders, which mark the cells as edited.
        if (!boxesRestored) {
            boxesRestored = true;
            applyRemembered(remembered);
        }
        // The fills and remembered writes above fire the responders, so both flags are cleared to
        // count only typing done after the build; showPage puts back earlier flags.
        editedRegion = false;
        editedName = false;

        // Only sends PRESS; whether it previews, confirms or applies is decided elsewhere, and
        // operateLabel tells which from the preview state.
        operateButton = addRenderableWidget(Button.builder(operateLabel(), b -> send(
                RCNetwork.StructureEditPayload.of(controller, RCNetwork.StructureEditPayload.Verb.PRESS)))
                .bounds(left + lx("region.operate.button"), top + ly("region.operate.button"),
                        lw("region.operate.button"), lh("region.operate.button")).build());

        // Sends CANCEL for this controller's preview; refreshLabels keeps its visibility in step
        // every frame.
        endPreviewButton = addRenderableWidget(Button.builder(text("cancel"),
                b -> send(RCNetwork.StructureEditPayload.of(controller, RCNetwork.StructureEditPayload.Verb.CANCEL)))
                .bounds(left + lx("region.cancel.button"), top + ly("region.cancel.button"),
                        lw("region.cancel.button"), lh("region.cancel.button")).build());
        // Closing through onClose remembers the boxes and sends unapplied edits first.
        closeButton = addRenderableWidget(Button.builder(text("close"),
                b -> onClose())
                .bounds(left + lx("region.close.button"), top + ly("region.close.button"),
                        lw("region.close.button"), lh("region.close.button")).build());
        endPreviewButton.visible = border() != null;
        // Snapshots of the rows the page was built from; tick compares against these.
        builtRows = pageRows();
        builtSignature = pageSignature();
    }

    /** Writes remembered field contents into the boxes this page just built;
     * only the ones present, so a page's own boxes keep their defaults when
     * nothing was remembered. */
    private void applyRemembered(@Nullable StructureScreenMemory.Fields fields) {
        // Null when this controller has never been remembered, leaving every box as the page built
        // it.
        if (fields == null) {
            return;
        }
        set(nameBox, fields.name());
        set(offsetX, fields.offsetX());
        set(offsetY, fields.offsetY());
        set(offsetZ, fields.offsetZ());
        set(sizeX, fields.sizeX());
        set(sizeY, fields.sizeY());
        set(sizeZ, fields.sizeZ());
        set(buttonName, fields.key());
        set(strengthBox, fields.strength());
    }

    /**
     * Skips a null value as well as a null box, so a missing remembered entry leaves the box as it
     * is; setValue fires the box's responder.
     */
    private static void set(@Nullable EditBox box, @Nullable String value) {
        if (box != null && value != null) {
            box.setValue(value);
        }
    }

    @Nullable
    private static String live(@Nullable EditBox box) {
        return box == null ? null : box.getValue();
    }

    /** Reads whatever this page holds, keeping each missing box's remembered
     * value rather than blanking it. */
    private StructureScreenMemory.Fields remembered(@Nullable StructureScreenMemory.Fields previous) {
        // Boxes and the screen's current reading, face, page and scroll together form one memory
        // record per controller.
        return new StructureScreenMemory.Fields(
                keep(live(nameBox), previous == null ? null : previous.name()),
                keep(live(offsetX), previous == null ? null : previous.offsetX()),
                keep(live(offsetY), previous == null ? null : previous.offsetY()),
                keep(live(offsetZ), previous == null ? null : previous.offsetZ()),
                keep(live(sizeX), previous == null ? null : previous.sizeX()),
                keep(live(sizeY), previous == null ? null : previous.sizeY()),
                keep(live(sizeZ), previous == null ? null : previous.sizeZ()),
                keep(live(buttonName), previous == null ? null : previous.key()),
                keep(live(cellX), previous == null ? null : previous.cellX()),
                keep(live(cellY), previous == null ? null : previous.cellY()),
                keep(live(cellZ), previous == null ? null : previous.cellZ()),
                keep(live(strengthBox), previous == null ? null : previous.strength()),
                relative,
                face.ordinal(),
                page,
                scroll);
    }

    /**
     * Never returns null: live "7" wins over anything, a null live with remembered "5" gives "5",
     * and both null give "".
     */
    private static String keep(@Nullable String live, @Nullable String remembered) {
        if (live != null) {
            return live;
        }
        return remembered == null ? "" : remembered;
    }

    private void showPage(int page) {
        // Order matters: the boxes are saved before rebuildWidgets replaces them, and
        // boxesRestored is cleared so the new page's boxes receive the saved values.
        rememberBoxes(); // before the boxes are discarded
        boxesRestored = false; // the new page's boxes take the remembered values
        this.page = page;
        // Rows and pages belong to a different table after the switch, so the position starts
        // over.
        this.scroll = 0;
        // A selection only means something on the page it was made on.
        this.selected = -1;
        this.panelPage = 0;
        // init clears both flags, so they are kept here and OR-ed back after the rebuild.
        boolean typedRegion = editedRegion;
        boolean typedName = editedName;
        rebuildWidgets();
        // What was typed and not sent yet is still sent on close.
        editedRegion |= typedRegion;
        editedName |= typedName;
    }

    /** Saves the current boxes into {@link StructureScreenMemory}. */
    private void rememberBoxes() {
        // Passing the previous record keeps values of boxes that were never built.
        StructureScreenMemory.Fields prev = StructureScreenMemory.get(controller);
        StructureScreenMemory.put(controller, remembered(prev));
    }

    /** PANEL is locked outside manual mode, FACES inside it; other pages
     * never lock. */
    private boolean locked(int page) {
        // Reads manualMode, so a pending io switch locks and unlocks pages before the block
        // confirms it.
        if (page == PAGE_PANEL) {
            return !manualMode();
        }
        if (page == PAGE_FACES) {
            return manualMode();
        }
        return false;
    }

    /** The requested manual mode while a switch is pending, otherwise the
     * block's. */
    private boolean manualMode() {
        // Follows a pending request so the tabs and pages react at once to the io switch.
        return pendingManual != null ? pendingManual : isManual();
    }

    // ---------------------------------------------------------------- layout
    // The authored geometry lives in StructureLayout.
    private static int lx(String id) { return StructureLayout.x(id); }
    /**
     * Widths and heights come from the same authored ids as the positions; positions are offsets
     * from left and top.
     */
    private static int ly(String id) { return StructureLayout.y(id); }
    private static int lw(String id) { return StructureLayout.w(id); }
    private static int lh(String id) { return StructureLayout.h(id); }

    // ------------------------------------------------------------ region page

    private void buildRegionPage() {
        // The box starts with the block's current name and accepts up to 64 characters.
        String title = nameOf(controller);
        nameBox = nameBox(
                left + lx("region.name.field"),
                top + ly("region.name.field"),
                lw("region.name.field"),
                title, 64);
        // Sends the name at once and clears editedName, so closing does not send it a second time.
        addRenderableWidget(Button.builder(text("rename"), b -> {
            send(RCNetwork.StructureEditPayload.text(controller, RCNetwork.StructureEditPayload.Verb.SET_NAME, nameBox.getValue()));
            editedName = false;
        }).bounds(
                left + lx("region.rename.button"),
                top + ly("region.rename.button"),
                lw("region.rename.button"),
                lh("region.rename.button")).build());

        // The button's own label is updated by refreshLabels on the next frame. fillRegionFields
        // rewrites the offsets from the shown region and clears editedRegion, so offsets typed but
        // not applied are replaced.
        relativeButton = addRenderableWidget(Button.builder(relativeLabel(), b -> {
            relative = !relative;
            cellEdited = false; // the cell boxes are refilled in the new reading
            // Display only: nothing is sent.
            fillCellFields();
            fillRegionFields();
        }).bounds(
                left + lx("region.reading.button"),
                top + ly("region.reading.button"),
                lw("region.reading.button"),
                lh("region.reading.button")).build());

        // Offsets default to 0 and accept 12 characters, enough for any signed int.
        offsetX = regionBox(left + lx("region.offsetX.field"), top + ly("region.offsetX.field"), lw("region.offsetX.field"), "0", 12);
        offsetY = regionBox(left + lx("region.offsetY.field"), top + ly("region.offsetY.field"), lw("region.offsetY.field"), "0", 12);
        offsetZ = regionBox(left + lx("region.offsetZ.field"), top + ly("region.offsetZ.field"), lw("region.offsetZ.field"), "0", 12);
        // Size boxes are built only for capture; a release takes its size from the stored
        // structure in typedRegion.
        if (!isRelease()) {
            sizeX = regionBox(left + lx("region.sizeX.field"), top + ly("region.sizeX.field"), lw("region.sizeX.field"), "1", 4);
            sizeY = regionBox(left + lx("region.sizeY.field"), top + ly("region.sizeY.field"), lw("region.sizeY.field"), "1", 4);
            sizeZ = regionBox(left + lx("region.sizeZ.field"), top + ly("region.sizeZ.field"), lw("region.sizeZ.field"), "1", 4);
        }
        // Replaces the defaults with the shown region, or the controller's own cell, in the
        // current reading.
        fillRegionFields();

        // Sends the typed region as it stands; the label differs between capture and release.
        applyButton = addRenderableWidget(Button.builder(applyLabel(), b -> applyRegion())
                .bounds(
                        left + lx("region.apply.button"),
                        top + ly("region.apply.button"),
                        lw("region.apply.button"),
                        lh("region.apply.button")).build());
        // Moves the region origin to the player's feet and sends it at once.
        hereButton = addRenderableWidget(Button.builder(text(isRelease() ? "here.release" : "here"),
                        b -> fromMe())
                .bounds(
                        left + lx("region.here.button"),
                        top + ly("region.here.button"),
                        lw("region.here.button"),
                        lh("region.here.button")).build());
        // Sends TAKE_OUT; built hidden, and shown by refreshLabels only while the block holds a
        // structure.
        takeOutButton = addRenderableWidget(Button.builder(text("takeout"), b -> send(
                RCNetwork.StructureEditPayload.of(controller, RCNetwork.StructureEditPayload.Verb.TAKE_OUT)))
                .bounds(
                        left + lx("region.takeout.button"),
                        top + ly("region.takeout.button"),
                        lw("region.takeout.button"),
                        lh("region.takeout.button")).build());
        takeOutButton.visible = false; // refreshLabels() decides, the way the cancel button's does
    }

    /**
     * Keyed on isRelease, so it follows a pending mode switch.
     */
    private Component applyLabel() {
        return text(isRelease() ? "apply.release" : "apply");
    }

    /** Says what the next press does: preview, confirm or apply, for a
     * capture or a release. */
    private Component operateLabel() {
        // Builds the key from the preview state and mode: no preview in capture gives
        // "operate.preview.capture", an armed preview in release gives "operate.apply.release".
        StructurePreviews.Entry border = border();
        String mode = isRelease() ? ".release" : ".capture";
        return border == null
                ? text("operate.preview" + mode)
                : text((border.armed() ? "operate.apply" : "operate.confirm") + mode);
    }

    /** The files page has no widgets of its own; it is only drawn. */
    private void buildFilesPage() {
    }

    // ------------------------------------------------------------ panel page

    @SuppressWarnings("null")
    private void buildPanelPage() {
        // The panel editor appears only in manual mode.
        if (locked(PAGE_PANEL)) {
            return; // render draws the locked notice instead
        }

        // Both arrows go through turnPanel, which clamps to the pages that exist and clears the
        // selection.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> turnPanel(-1))
                .bounds(left + lx("panel.scroll.back"), top + ly("panel.scroll.back"), lw("panel.scroll.back"), lh("panel.scroll.back")).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> turnPanel(1))
                .bounds(left + lx("panel.scroll.forward"), top + ly("panel.scroll.forward"), lw("panel.scroll.forward"), lh("panel.scroll.forward")).build());
        int entries = panelEntries().size();
        // Uses the clamped page so a panelPage left past the end by removals still shows the last
        // page.
        int page = page();
        // PanelGrid gives the index of the page's first entry and how many entries fall on it.
        int first = PanelGrid.firstIndex(page);
        int rows = PanelGrid.count(entries, page);
        // Each cell's pitch comes from the layout; the gap is taken off so neighbouring buttons do
        // not touch.
        int gridWidth = lw("panel.grid") - StructureLayout.GRID_GAP_X;
        int gridHeight = lh("panel.grid") - StructureLayout.GRID_GAP_Y;
        // Buttons fill the grid row by row: column i % COLUMNS, row i / COLUMNS.
        for (int i = 0; i < rows; i++) {
            int index = first + i;
            ActivationTable.ManualEntry entry = panelEntries().get(index);
            // The label is the selection marker plus the display name, shortened to the button
            // width less 6 pixels of padding.
            Button b = Button.builder(Component.literal(fit(markSelection(index) + displayName(entry), gridWidth - 6)),
                            btn -> select(index))
                    .bounds(
                            left + lx("panel.grid") + (i % PanelGrid.COLUMNS) * lw("panel.grid"),
                            top + ly("panel.grid") + (i / PanelGrid.COLUMNS) * lh("panel.grid"),
                            gridWidth,
                            gridHeight)
                    .build();
            // The tooltip carries the full row text, including the cell in the current reading and
            // the strength.
            b.setTooltip(Tooltip.create(Component.literal(rowText(index, entry))));
            addRenderableWidget(b);
        }

        // Key box holds up to 64 characters; the strength box defaults to 15 and takes two
        // characters.
        buttonName = rowBox(left + lx("panel.key.field"), top + ly("panel.key.field"), lw("panel.key.field"), "", 64);
        cellX = cellBox(left + lx("panel.cellX.field"), top + ly("panel.cellX.field"), lw("panel.cellX.field"));
        cellY = cellBox(left + lx("panel.cellY.field"), top + ly("panel.cellY.field"), lw("panel.cellY.field"));
        cellZ = cellBox(left + lx("panel.cellZ.field"), top + ly("panel.cellZ.field"), lw("panel.cellZ.field"));
        strengthBox = rowBox(left + lx("panel.strength.field"), top + ly("panel.strength.field"), lw("panel.strength.field"), "15", 2);
        // Fills the boxes from the selected entry, or the cells from the region when adding.
        fillFromSelection();

        // Reads "add" or "update" depending on the selection; refreshLabels allows presses only
        // while a preview is shown.
        addButton = addRenderableWidget(Button.builder(commitLabel(), b -> commitEntry()).bounds(
                left + lx("panel.add.button"),
                top + ly("panel.add.button"),
                lw("panel.add.button"),
                lh("panel.add.button")).build());
        removeButton = addRenderableWidget(Button.builder(text("panel.remove"), b -> removeSelected())
                .bounds(
                        left + lx("panel.remove.button"),
                        top + ly("panel.remove.button"),
                        lw("panel.remove.button"),
                        lh("panel.remove.button")).build());
        // Nothing to remove without a valid selection.
        removeButton.active = selectedEntry() != null;
    }

    /** A cell box; any change, including our own writes, marks the cells as
     * edited. */
    private EditBox cellBox(int x, int y, int w) {
        // Defaults to 0 and allows 12 characters, enough for any signed int.
        EditBox box = box(x, y, w, "0", 12);
        box.setResponder(value -> cellEdited = true);
        return box;
    }

    /** A row text box that marks the cells as edited on any change. */
    private EditBox rowBox(int x, int y, int w, String value, int max) {
        // Used for key and strength, so editing either also protects the typed cells from a
        // refill.
        EditBox box = box(x, y, w, value, max);
        box.setResponder(text -> cellEdited = true);
        return box;
    }

    /**
     * The value is set before any responder is attached by the callers, so the initial value never
     * marks anything as edited.
     */
    private EditBox box(int x, int y, int w, String value, int max) {
        EditBox box = new EditBox(font, x, y, w, 16, Component.empty());
        box.setMaxLength(max);
        box.setValue(value);
        return addRenderableWidget(box);
    }

    /** A region box; a change marks the region as edited, so closing the
     * screen sends it. */
    private EditBox regionBox(int x, int y, int w, String value, int max) {
        // Typing here is what makes sendWhatChanged consider the region on close.
        EditBox box = box(x, y, w, value, max);
        box.setResponder(text -> editedRegion = true);
        return box;
    }

    /** The name box; a change marks the name as edited, so closing the
     * screen sends it. */
    private EditBox nameBox(int x, int y, int w, String value, int max) {
        // Typing here is what makes sendWhatChanged consider the name on close.
        EditBox box = box(x, y, w, value, max);
        box.setResponder(text -> editedName = true);
        return box;
    }

    // ------------------------------------------------------------- faces page

    @SuppressWarnings("null")
    private void buildFacePage() {
        // The faces editor appears only outside manual mode.
        if (locked(PAGE_FACES)) {
            return; // render draws the locked notice instead
        }

        // Cycles in Direction.values() order, DOWN, UP, NORTH, SOUTH, WEST, EAST, wrapping: EAST,
        // ordinal 5, becomes (5 + 1) % 6 = 0, DOWN. Only the label is updated; no rebuild is
        // needed.
        faceButton = addRenderableWidget(Button.builder(faceLabel(), b -> {
                    Direction[] faces = Direction.values();
                    face = faces[(face.ordinal() + 1) % faces.length];
                    relabel(faceButton, faceLabel());
                })
                .bounds(
                        left + lx("faces.face.button"),
                        top + ly("faces.face.button"),
                        lw("faces.face.button"),
                        lh("faces.face.button")).build());
        // The cell boxes are rebuilt for this page and then filled from the shown region unless
        // typed values were carried over.
        cellX = cellBox(left + lx("faces.cellX.field"), top + ly("faces.cellX.field"), lw("faces.cellX.field"));
        cellY = cellBox(left + lx("faces.cellY.field"), top + ly("faces.cellY.field"), lw("faces.cellY.field"));
        cellZ = cellBox(left + lx("faces.cellZ.field"), top + ly("faces.cellZ.field"), lw("faces.cellZ.field"));
        strengthBox = rowBox(left + lx("faces.strength.field"), top + ly("faces.strength.field"), lw("faces.strength.field"), "15", 2);
        fillCellFields();

        // Each arrow moves one full screen of rows; scrollBy clamps and rebuilds.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> scrollBy(-ROWS))
                .bounds(
                        left + lx("faces.scroll.back"),
                        top + ly("faces.scroll.back"),
                        lw("faces.scroll.back"),
                        lh("faces.scroll.back")).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> scrollBy(ROWS))
                .bounds(
                        left + lx("faces.scroll.forward"),
                        top + ly("faces.scroll.forward"),
                        lw("faces.scroll.forward"),
                        lh("faces.scroll.forward")).build());
        // Four buttons are built whatever the row count; a press reads scroll at press time and
        // removeFaceEntry ignores indices with no entry.
        for (int i = 0; i < ROWS; i++) {
            final int index = i;
            int rowY = top + ly("faces.rows") + i * lh("faces.rows");
            removeButtons.add(addRenderableWidget(Button.builder(Component.literal("x"),
                    b -> removeFaceEntry(scroll + index))
                    .bounds(left + lx("faces.remove.button"), rowY, lw("faces.remove.button"), lh("faces.remove.button")).build()));
        }
        // Refreshed each frame by refreshLabels, which allows presses only while a preview region
        // is shown.
        addButton = addRenderableWidget(Button.builder(text("faces.add"), b -> addFaceEntry())
                .bounds(
                        left + lx("faces.add.button"),
                        top + ly("faces.add.button"),
                        lw("faces.add.button"),
                        lh("faces.add.button")).build());
    }

    /** Reads the three cell boxes, an unreadable one as zero, and snaps a
     * cell outside the shown region onto its edge. */
    private BlockPos typedCell() {
        // Unreadable or empty boxes count as 0.
        int x = parse(cellX, 0);
        int y = parse(cellY, 0);
        int z = parse(cellZ, 0);
        PreviewRegion area = shownRegion();
        // Three readings: relative with a shown region resolves against it, relative without one
        // against a one-cell region at the controller, and absolute takes the numbers as world
        // coordinates.
        BlockPos cell = relative && area != null
                ? RegionEditor.cellIn(area, new Vec3i(x, y, z))
                : relative
                        ? RegionEditor.cellIn(PreviewRegion.one(controller), new Vec3i(x, y, z))
                        : new BlockPos(x, y, z);
        // Snapping applies only with a shown region; without one the cell is sent as computed.
        if (area != null && !area.box().contains(cell)) {
            StructureCapture.Box b = area.box();
            // Each axis is clamped separately: with box min (10, 64, 10) and max (14, 66, 12), a
            // typed (20, 60, 11) becomes (14, 64, 11).
            BlockPos clamped = new BlockPos(
                    Math.min(Math.max(cell.getX(), b.min().getX()), b.max().getX()),
                    Math.min(Math.max(cell.getY(), b.min().getY()), b.max().getY()),
                    Math.min(Math.max(cell.getZ(), b.min().getZ()), b.max().getZ()));
            // The second argument puts the message on the action bar rather than in chat.
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable(
                        "redstonecircuit.structure.screen.cell.snapped", clamped.toShortString()), true);
            }
            return clamped;
        }
        return cell;
    }

    /** Puts the region's minimum cell into the cell boxes -- zero in relative
     * reading -- unless they were edited. Nothing is sent. */
    private void fillCellFields() {
        // Also returns before any cell page has built its boxes.
        if (cellX == null || cellEdited) {
            return; // typed values are not overwritten
        }
        PreviewRegion area = shownRegion();
        // Without a shown region the cells reset to zero.
        if (area == null) {
            cellX.setValue("0"); cellY.setValue("0"); cellZ.setValue("0");
            cellEdited = false;
            return;
        }
        BlockPos min = area.min();
        cellX.setValue(Integer.toString(relative ? 0 : min.getX()));
        cellY.setValue(Integer.toString(relative ? 0 : min.getY()));
        cellZ.setValue(Integer.toString(relative ? 0 : min.getZ()));
        // The setValue calls above fired the cell responders, so the flag is cleared again.
        cellEdited = false;
    }

    /** The region the live boxes describe. */
    private PreviewRegion typedRegion() {
        // Unreadable offsets count as 0 and unreadable sizes as 1, giving a one-cell region by
        // default.
        RegionEditor editor = new RegionEditor(relative,
                new Vec3i(parse(offsetX, 0), parse(offsetY, 0), parse(offsetZ, 0)),
                new Vec3i(parse(sizeX, 1), parse(sizeY, 1), parse(sizeZ, 1)));
        // Resolving against the controller turns the typed numbers into a region with world
        // coordinates.
        PreviewRegion typed = editor.resolve(controller);
        // A release's size is the stored structure's, whatever the boxes say.
        StructureProductData pending = controller(controller) == null ? null : controller(controller).pending();
        if (isRelease() && pending != null) {
            return new PreviewRegion(typed.min(), pending.size());
        }
        return typed;
    }

    /** The region of this controller's preview, if one is shown. */
    @Nullable private PreviewRegion shownRegion() {
        // Null when this controller has no preview in the current dimension.
        StructurePreviews.Entry border = border();
        return border == null ? null : border.region();
    }

    /**
     * Sends the region's minimum corner and size, then clears editedRegion so closing does not
     * send it again.
     */
    private void applyRegion() {
        PreviewRegion typed = typedRegion();
        send(RCNetwork.StructureEditPayload.region(
                controller, typed.min(), typed.size()));
        editedRegion = false;
    }

    /** Puts the region's origin at the player's feet and sends it. */
    private void fromMe() {
        // Nothing happens without a player.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // The block position containing the player's feet, in world coordinates.
        BlockPos foot = mc.player.blockPosition();
        // The feet position is absolute, so the boxes switch to absolute reading.
        relative = false;
        // Only the offsets change; the size boxes keep their values, and applyRegion then sends
        // the region and clears editedRegion.
        offsetX.setValue(Integer.toString(foot.getX()));
        offsetY.setValue(Integer.toString(foot.getY()));
        offsetZ.setValue(Integer.toString(foot.getZ()));
        applyRegion();
    }

    /** Fills the region boxes from the shown region, or the controller's own
     * cell when none is shown, in the current reading. */
    private void fillRegionFields() {
        // Nothing to fill before the region page has built its boxes.
        if (offsetX == null) {
            return;
        }
        // Without a preview the controller's own single cell is shown.
        PreviewRegion area = shownRegion() == null ? PreviewRegion.one(controller) : shownRegion();
        // Relative reading expresses the area against the controller; absolute gives it in world
        // coordinates.
        RegionEditor fields = relative
                ? RegionEditor.of(controller, area)
                : RegionEditor.absoluteOf(area);
        offsetX.setValue(Integer.toString(fields.offset().getX()));
        offsetY.setValue(Integer.toString(fields.offset().getY()));
        offsetZ.setValue(Integer.toString(fields.offset().getZ()));
        set(sizeX, Integer.toString(fields.size().getX()));
        set(sizeY, Integer.toString(fields.size().getY()));
        set(sizeZ, Integer.toString(fields.size().getZ()));
        // Filling fires the region responders, so the flag is cleared to keep a refill from being
        // sent on close.
        editedRegion = false;
    }

    /**
     * Numbered from 1; index 0, name "door", local cell (1, 2, 3) in relative reading and strength
     * 15 give "1. door -> 1, 2, 3@15".
     */
    private String rowText(int index, ActivationTable.ManualEntry entry) {
        return (index + 1) + ". " + displayName(entry)
                + " -> " + cellAsTyped(entry.localPos()) + "@" + entry.strength();
    }

    // --------- paging ------------------------------------------------------

    private int page() {
        // Removing rows can leave fewer pages than the remembered one.
        return Math.min(panelPage, PanelGrid.pages(panelEntries().size()) - 1);
    }

    /** Null both when adding and when the remembered selection is out of
     * range. */
    @Nullable private ActivationTable.ManualEntry selectedEntry() {
        // Rechecked against the block's current list, so an index left behind by a removal reads
        // as no selection.
        List<ActivationTable.ManualEntry> entries = panelEntries();
        return selected >= 0 && selected < entries.size() ? entries.get(selected) : null;
    }

    /**
     * Prefixes the selected entry's button label with a marker; other buttons get nothing.
     */
    private String markSelection(int index) {
        return index == selected ? "\u00bb " : "";
    }

    /**
     * Starts from the clamped page and keeps the result between 0 and the last page; the selection
     * is dropped because it may no longer be on screen.
     */
    private void turnPanel(int delta) {
        panelPage = Math.max(0, Math.min(page() + delta, PanelGrid.pages(panelEntries().size()) - 1));
        selected = -1;
        rebuildWidgets();
    }

    /**
     * Clearing cellEdited lets fillFromSelection overwrite the cell boxes with the chosen entry
     * during the rebuild.
     */
    private void select(int index) {
        selected = index;
        cellEdited = false;
        rebuildWidgets();
    }

    /**
     * A valid selection turns the add button into an update button.
     */
    private Component commitLabel() {
        return text(selectedEntry() == null ? "panel.add" : "panel.update");
    }

    private void commitEntry() {
        // Surrounding spaces are dropped from the key before it is sent.
        String key = buttonName.getValue().trim();
        if (selectedEntry() == null) {
            // Adding passes the trimmed key in both string arguments, the cell after snapping, and
            // a strength that falls back to 15.
            send(RCNetwork.StructureEditPayload.manual(
                    controller, key, typedCell(), parse(strengthBox, 15), key));
            // pageOf receives the count before the add, and the rebuild turns to that page.
            panelPage = PanelGrid.pageOf(panelEntries().size());
            rebuildWidgets();
            return;
        }
        // Replaces the selected entry by its index.
        send(RCNetwork.StructureEditPayload.manualReplace(
                controller, selected, key, typedCell(), parse(strengthBox, 15)));
    }

    /**
     * Does nothing without a valid selection; otherwise sends the index and drops the selection.
     */
    private void removeSelected() {
        if (selectedEntry() == null) {
            return;
        }
        send(RCNetwork.StructureEditPayload.entry(
                controller, RCNetwork.StructureEditPayload.Verb.REMOVE_MANUAL, selected));
        selected = -1;
        rebuildWidgets();
    }

    /** Fills the editor from the selected entry; without one, the cells are
     * filled as for a new entry. */
    private void fillFromSelection() {
        // With no selection, only the cells are filled, from the region, and key and strength keep
        // their text.
        ActivationTable.ManualEntry entry = selectedEntry();
        if (entry == null) {
            fillCellFields();
            return;
        }
        // Typed values win over the selected entry's stored ones.
        if (cellEdited) {
            return; // typed values are not overwritten
        }
        set(buttonName, displayName(entry));
        PreviewRegion area = shownRegion();
        // Entries store local cells; absolute reading adds them to the region's minimum corner
        // when a region is shown.
        if (area != null && !relative) {
            // Absolute reading shows where this entry's cell stands in the world.
            BlockPos absolute = area.min().offset(entry.localPos());
            set(cellX, Integer.toString(absolute.getX()));
            set(cellY, Integer.toString(absolute.getY()));
            set(cellZ, Integer.toString(absolute.getZ()));
        } else {
            set(cellX, Integer.toString(entry.localPos().getX()));
            set(cellY, Integer.toString(entry.localPos().getY()));
            set(cellZ, Integer.toString(entry.localPos().getZ()));
        }
        set(strengthBox, Integer.toString(entry.strength()));
        // The set calls fired the responders, so the flag is cleared to let the next selection
        // refill.
        cellEdited = false;
    }

    /**
     * Sends the current face, the typed cell after snapping and the strength, falling back to 15.
     */
    private void addFaceEntry() {
        send(RCNetwork.StructureEditPayload.face(
                controller, face, typedCell(), parse(strengthBox, 15)));
    }

    /** Resolves a flat face-table index to its entry, or null. */
    @Nullable private FaceRow faceRow(int index) {
        // A missing block or negative index gives no row.
        RedstoneStructureBlockEntity be = controller(controller);
        if (be == null || index < 0) {
            return null;
        }
        // Counts entries across faces in Direction.values() order: with two DOWN entries and one
        // UP entry, index 2 is the UP one.
        int seen = 0;
        for (Direction f : Direction.values()) {
            for (ActivationTable.FaceEntry entry : ActivationTable.entries(be.faces(), f)) {
                // The comparison uses the count before the increment, so index 0 is the first
                // entry seen.
                if (seen++ == index) {
                    return new FaceRow(f, entry.localPos(), entry.strength());
                }
            }
        }
        return null;
    }

    /**
     * One face-table row as shown and removed on the faces page.
     */
    private record FaceRow(Direction face, BlockPos localPos, int strength) {}

    private void removeFaceEntry(int index) {
        // Indices past the last entry, such as an empty row's button, are ignored.
        FaceRow row = faceRow(index);
        if (row == null) {
            return;
        }
        // The removal names a world cell, which needs the shown region.
        PreviewRegion area = shownRegion();
        if (area == null) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(text("faces.noregion"), true);
            }
            return;
        }
        // The world cell is the region's minimum corner plus the entry's local cell.
        send(RCNetwork.StructureEditPayload.removeFaceCell(
                controller, row.face(), area.min().offset(row.localPos())));
    }

    // ---------------------------------------------------------- output page

    /** Same rows-with-remove shape as FACES, for the output table. */
    private void buildOutputPage() {
        // Shares face and faceButton with the faces page, so the chosen direction carries over;
        // this page has no io lock.
        faceButton = addRenderableWidget(Button.builder(outputLabel(), b -> {
                    Direction[] faces = Direction.values();
                    face = faces[(face.ordinal() + 1) % faces.length];
                    relabel(faceButton, outputLabel());
                })
                .bounds(
                        left + lx("output.face.button"),
                        top + ly("output.face.button"),
                        lw("output.face.button"),
                        lh("output.face.button")).build());
        // The cell boxes are rebuilt for this page and filled from the region unless typed values
        // were carried over.
        cellX = cellBox(left + lx("output.cellX.field"), top + ly("output.cellX.field"), lw("output.cellX.field"));
        cellY = cellBox(left + lx("output.cellY.field"), top + ly("output.cellY.field"), lw("output.cellY.field"));
        cellZ = cellBox(left + lx("output.cellZ.field"), top + ly("output.cellZ.field"), lw("output.cellZ.field"));
        strengthBox = rowBox(left + lx("output.strength.field"), top + ly("output.strength.field"), lw("output.strength.field"), "15", 2);
        fillCellFields();

        // Scrolls by a full screen of rows, using the same clamp as the faces page.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> scrollBy(-ROWS))
                .bounds(
                        left + lx("output.scroll.back"),
                        top + ly("output.scroll.back"),
                        lw("output.scroll.back"),
                        lh("output.scroll.back")).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> scrollBy(ROWS))
                .bounds(
                        left + lx("output.scroll.forward"),
                        top + ly("output.scroll.forward"),
                        lw("output.scroll.forward"),
                        lh("output.scroll.forward")).build());
        // Each row's x button removes the entry at scroll plus the row's position, read at press
        // time.
        for (int i = 0; i < ROWS; i++) {
            final int index = i;
            int rowY = top + ly("output.rows") + i * lh("output.rows");
            removeButtons.add(addRenderableWidget(Button.builder(Component.literal("x"),
                    b -> removeOutputEntry(scroll + index))
                    .bounds(left + lx("output.remove.button"), rowY, lw("output.remove.button"), lh("output.remove.button")).build()));
        }
        // Refreshed each frame by refreshLabels, which allows presses only while a preview region
        // is shown.
        addButton = addRenderableWidget(Button.builder(text("output.add"), b -> addOutputEntry())
                .bounds(
                        left + lx("output.add.button"),
                        top + ly("output.add.button"),
                        lw("output.add.button"),
                        lh("output.add.button")).build());
    }

    /**
     * Null past the end of the output list, which ends the render loop and makes extra remove
     * buttons do nothing.
     */
    @Nullable private OutputRow outputRow(int index) {
        RedstoneStructureBlockEntity be = controller(controller);
        if (be == null || index < 0 || index >= be.output().size()) {
            return null;
        }
        ActivationTable.OutputEntry entry = be.output().get(index);
        return new OutputRow(entry.face(), entry.localPos(), entry.strength());
    }

    /**
     * One output-table row as shown and removed on the output page.
     */
    private record OutputRow(Direction face, BlockPos localPos, int strength) {}

    /**
     * Sends the current face, the typed cell after snapping and the strength, falling back to 15.
     */
    private void addOutputEntry() {
        send(RCNetwork.StructureEditPayload.output(
                controller, face, typedCell(), parse(strengthBox, 15)));
    }

    /**
     * Like a face removal, this needs a shown region to turn the local cell into a world cell.
     */
    private void removeOutputEntry(int index) {
        OutputRow row = outputRow(index);
        if (row == null) {
            return;
        }
        PreviewRegion area = shownRegion();
        if (area == null) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(text("output.noregion"), true);
            }
            return;
        }
        send(RCNetwork.StructureEditPayload.removeOutput(
                controller, row.face(), area.min().offset(row.localPos())));
    }

    // ----------------------------------------------------------- now-state

    private void scrollBy(int rows) {
        // The bound comes from the longest of the three tables, not just the open one: with 3
        // panel, 9 face and 2 output rows the limit is 9 - 4 = 5, so scroll 4 plus 4 becomes 5.
        int longest = Math.max(panelEntries().size(), Math.max(faceEntries(), outputEntries()));
        int max = Math.max(0, longest - ROWS);
        scroll = Math.max(0, Math.min(max, scroll + rows));
        rebuildWidgets();
    }

    /**
     * Empty when the block entity is missing.
     */
    private List<ActivationTable.ManualEntry> panelEntries() {
        RedstoneStructureBlockEntity be = controller(controller);
        return be == null ? List.of() : be.manual();
    }

    /**
     * Sums the entries of all six directions; 0 without a block entity.
     */
    private int faceEntries() {
        RedstoneStructureBlockEntity be = controller(controller);
        if (be == null) {
            return 0;
        }
        int total = 0;
        for (Direction f : Direction.values()) {
            total += ActivationTable.entries(be.faces(), f).size();
        }
        return total;
    }

    /**
     * 0 without a block entity.
     */
    private int outputEntries() {
        RedstoneStructureBlockEntity be = controller(controller);
        return be == null ? 0 : be.output().size();
    }

    /** How many rows the open page holds: the cheap question
     * {@link #tick()} asks first. */
    private int pageRows() {
        // The region and files pages have no rows and always report 0.
        return switch (page) {
            case PAGE_PANEL -> panelEntries().size();
            case PAGE_FACES -> faceEntries();
            case PAGE_OUTPUT -> outputEntries();
            default -> 0;
        };
    }

    /** The open page's rows folded into one comparable value, so an edit
     * that keeps the row count still triggers a rebuild. */
    private long pageSignature() {
        // The fold starts from StructurePageSignature.START, so two pages with equal rows produce
        // equal values.
        RedstoneStructureBlockEntity be = controller(controller);
        long hash = StructurePageSignature.START;
        int rows = 0;
        // A missing block counts as zero rows.
        if (be == null) {
            return StructurePageSignature.of(0, hash);
        }
        switch (page) {
            case PAGE_PANEL -> {
                for (ActivationTable.ManualEntry entry : be.manual()) {
                    BlockPos pos = entry.localPos();
                    // Each row folds in its display name, local cell and strength, so renaming or
                    // moving an entry changes the value.
                    hash = StructurePageSignature.fold(hash, displayName(entry),
                            pos.getX(), pos.getY(), pos.getZ(), entry.strength());
                    rows++;
                }
            }
            case PAGE_FACES -> {
                // Faces are folded in the same order faceRow counts them; the face name makes
                // moving an entry to another face change the value.
                for (Direction face : Direction.values()) {
                    for (ActivationTable.FaceEntry entry : ActivationTable.entries(be.faces(), face)) {
                        BlockPos pos = entry.localPos();
                        hash = StructurePageSignature.fold(hash, face.getName(),
                                pos.getX(), pos.getY(), pos.getZ(), entry.strength());
                        rows++;
                    }
                }
            }
            case PAGE_OUTPUT -> {
                for (ActivationTable.OutputEntry entry : be.output()) {
                    BlockPos pos = entry.localPos();
                    hash = StructurePageSignature.fold(hash, entry.face().getName(),
                            pos.getX(), pos.getY(), pos.getZ(), entry.strength());
                    rows++;
                }
            }
            // Region and files pages fold nothing and sign as zero rows.
            default -> { }
        }
        return StructurePageSignature.of(rows, hash);
    }

    /** Keeps selection, panel page and scroll inside the data the block now
     * holds. */
    private void clampToData() {
        // Called before a rebuild so the builders never index past the current lists.
        int panel = panelEntries().size();
        // A selection beyond the shrunken list is dropped.
        if (selected >= panel) {
            selected = -1;
        }
        panelPage = Math.max(0, Math.min(panelPage, PanelGrid.pages(panel) - 1));
        int longest = Math.max(panel, Math.max(faceEntries(), outputEntries()));
        // The same bound as scrollBy, so a table that shrank cannot leave the view past its end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, longest - ROWS)));
    }

    /**
     * Every edit goes to the server through this one call.
     */
    private void send(RCNetwork.StructureEditPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    private boolean isRelease() {
        // A pending switch wins until the block has caught up with it.
        if (pendingRelease != null) {
            return pendingRelease;
        }
        RedstoneStructureBlockEntity be = controller(controller);
        return be != null && be.mode() == RedstoneStructureBlockEntity.Mode.RELEASE;
    }

    /** The block's actual mode, ignoring a pending switch. */
    private boolean blockIsRelease() {
        // tick uses this to see that the block has caught up, which isRelease cannot show while a
        // request is pending.
        RedstoneStructureBlockEntity be = controller(controller);
        return be != null && be.mode() == RedstoneStructureBlockEntity.Mode.RELEASE;
    }

    @Override
    public void tick() {
        // Runs every client tick while the screen is open.
        super.tick();
        // The block has caught up with the requested mode.
        if (pendingRelease != null && pendingRelease == blockIsRelease()) {
            // From here on isRelease reads the block itself.
            pendingRelease = null;
        }
        // Rebuild when the mode or the open page's rows changed since the
        // widgets were built.
        boolean stale = builtRelease != isRelease();
        // Row count first; the signature fold is only computed when it matches.
        if (!stale && builtRows != pageRows()) {
            stale = true;
        }
        // The signature is computed only when mode and row count both match.
        stale |= !stale && builtSignature != pageSignature();
        if (!stale) {
            return;
        }
        // The new mode is adopted and positions are clamped before rebuilding so the builders see
        // valid indices.
        builtRelease = isRelease();
        clampToData();
        rebuildWidgets();
    }

    /**
     * False without a block entity.
     */
    private boolean isCopy() {
        RedstoneStructureBlockEntity be = controller(controller);
        return be != null && be.tier() == RedstoneStructureBlockEntity.Tier.COPY;
    }

    /**
     * False without a block entity, which locks PANEL.
     */
    private boolean isManual() {
        RedstoneStructureBlockEntity be = controller(controller);
        return be != null && be.ioMode() == IoMode.MANUAL;
    }

    /**
     * Scans only the previews of the player's current dimension and returns the first one
     * belonging to this controller.
     */
    @Nullable private StructurePreviews.Entry border() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        for (StructurePreviews.Entry entry : StructurePreviewClient.borders(mc.level.dimension())) {
            if (entry.controller().equals(controller)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Follows isRelease, so the label flips as soon as the switch is pressed.
     */
    private Component modeLabel() {
        return Component.translatable("redstonecircuit.structure.screen.mode",
                Component.translatable("redstonecircuit.structure.screen.mode." + (isRelease() ? "release" : "capture")));
    }

    /**
     * Reads the block's tier directly, since the tier switch keeps no pending value.
     */
    private Component tierLabel() {
        return Component.translatable("redstonecircuit.structure.screen.tier",
                Component.translatable("redstonecircuit.structure.screen.tier." + (isCopy() ? "copy" : "cut")));
    }

    /**
     * Reads the block's io mode, ignoring a pending switch.
     */
    private Component ioLabel() {
        return Component.translatable("redstonecircuit.structure.screen.io",
                Component.translatable("redstonecircuit.structure.screen.io." + (isManual() ? "manual" : "faces")));
    }

    private Component relativeLabel() {
        return Component.translatable("redstonecircuit.structure.screen.reading",
                Component.translatable("redstonecircuit.structure.screen.reading." + (relative ? "relative" : "absolute")));
    }

    /**
     * Same face as outputLabel, under a different translation key.
     */
    private Component faceLabel() {
        return Component.translatable("redstonecircuit.structure.screen.faces.label", face.getName());
    }

    private Component outputLabel() {
        return Component.translatable("redstonecircuit.structure.screen.output.label", face.getName());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The label is shown when set; an empty label falls back to the key.
     */
    private static String displayName(ActivationTable.ManualEntry entry) {
        return entry.label().isEmpty() ? entry.key() : entry.label();
    }

    /** A local cell in the current reading: as is when relative, or its
     * world position when a region is shown. */
    private String cellAsTyped(Vec3i local) {
        // Relative reading, or absolute reading with no shown region, shows the stored local cell
        // unchanged.
        if (relative) {
            return local.toShortString();
        }
        PreviewRegion area = shownRegion();
        return area == null ? local.toShortString() : area.min().offset(local).toShortString();
    }

    /**
     * Same prefix as text; the two differ only by name.
     */
    private static Component tab(String key) {
        return Component.translatable("redstonecircuit.structure.screen." + key);
    }

    private static Component text(String key) {
        return Component.translatable("redstonecircuit.structure.screen." + key);
    }

    /**
     * Trims first, so " 12 " gives 12; empty text, decimals and numbers beyond the int range all
     * give the fallback.
     */
    private static int parse(@Nullable EditBox box, int fallback) {
        if (box == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Cuts text to fit maxWidth, ending it with "..." when shortened. */
    private String fit(String text, int maxWidth) {
        // Null becomes "", and text that already fits is returned as is.
        if (text == null || text.isEmpty() || this.font.width(text) <= maxWidth) {
            return text == null ? "" : text;
        }
        String shown = text;
        // Drops one character at a time until the text plus "..." fits, but keeps at least one
        // character, so a very narrow width can still be exceeded.
        while (shown.length() > 1 && this.font.width(shown + "...") > maxWidth) {
            shown = shown.substring(0, shown.length() - 1);
        }
        return shown + "...";
    }

    private void refreshLabels() {
        // The block has caught up with the requested io mode.
        if (pendingManual != null && pendingManual == isManual()) {
            pendingManual = null;
        }
        // Runs every frame from render, so labels follow synced data without a rebuild.
        relabel(modeButton, modeLabel());
        relabel(tierButton, tierLabel());
        relabel(ioButton, ioLabel());
        relabel(operateButton, operateLabel());
        relabel(relativeButton, relativeLabel());
        // faceButton serves both the faces and output pages, so the label key follows the open
        // page.
        relabel(faceButton, page == PAGE_OUTPUT ? outputLabel() : faceLabel());
        if (endPreviewButton != null) {
            endPreviewButton.visible = border() != null;
        }
        if (takeOutButton != null) {
            RedstoneStructureBlockEntity be = controller(controller);
            // Shown only while the block holds a stored structure.
            takeOutButton.visible = be != null && be.pending() != null;
        }
        if (addButton != null) {
            // Adding needs a shown preview region on every page that has an add button.
            addButton.active = border() != null;
        }
        relabel(applyButton, applyLabel());
        relabel(hereButton, text(isRelease() ? "here.release" : "here"));
    }

    /**
     * null buttons are skipped, which covers widgets a page never built.
     */
    private static void relabel(@Nullable Button button, Component label) {
        // Runs every frame; only labels that changed are written.
        if (button != null && !button.getMessage().equals(label)) {
            button.setMessage(label);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Labels are refreshed before the widgets are drawn so a frame never shows an old label.
        refreshLabels();
        super.render(graphics, mouseX, mouseY, partialTick);
        // Title centred over the panel, 6 pixels below its top.
        graphics.drawCenteredString(font, title, left + WIDTH / 2, top + 6, 0xFFFFFF);
        RedstoneStructureBlockEntity be = controller(controller);
        // Without a block entity only the title and the "gone" line are drawn.
        if (be == null) {
            graphics.drawString(font, text("gone"), left + 8, top + 48, 0xFF5555);
            return;
        }
        if (page == PAGE_PANEL) {
            renderPanelPage(graphics, be);
        } else if (page == PAGE_FACES) {
            renderFacePage(graphics, be);
        } else if (page == PAGE_OUTPUT) {
            renderOutputPage(graphics, be);
        } else if (page == PAGE_FILES) {
            renderFilesPage(graphics);
        } else {
            renderRegionPage(graphics, be);
        }
        // The preview state line belongs to the region page.
        if (page == PAGE_REGION) {
            // Drawn after the page so it sits over the region page's lower area.
            renderState(graphics, be);
        }
    }

    private void renderFilesPage(GuiGraphics graphics) {
        // Each path is shortened to leave an 8-pixel right margin inside the panel.
        graphics.drawString(font, text("files.structures"),
                left + lx("files.structures.line"), top + ly("files.structures.line"), 0xA0A0A0);
        graphics.drawString(font, fit(structuresPath, WIDTH - lx("files.structures.path") - 8),
                left + lx("files.structures.path"), top + ly("files.structures.path"), 0xE0E0E0);
        graphics.drawString(font, text("files.export"),
                left + lx("files.export.line"), top + ly("files.export.line"), 0xA0A0A0);
        graphics.drawString(font, fit(exportPath, WIDTH - lx("files.export.path") - 8),
                left + lx("files.export.path"), top + ly("files.export.path"), 0xE0E0E0);
        graphics.drawString(font, text("files.list"),
                left + lx("files.commands.line"), top + ly("files.commands.line"), 0xA0A0A0);
        graphics.drawString(font, fit(text("files.export.cmd").getString(), WIDTH - lx("files.export.cmd.line") - 8),
                left + lx("files.export.cmd.line"), top + ly("files.export.cmd.line"), 0xA0A0A0);
        graphics.drawString(font, fit(text("files.import.cmd").getString(), WIDTH - lx("files.import.cmd.line") - 8),
                left + lx("files.import.cmd.line"), top + ly("files.import.cmd.line"), 0xA0A0A0);
        graphics.drawString(font, fit(text("files.note").getString(), WIDTH - lx("files.note.line") - 8),
                left + lx("files.note.line"), top + ly("files.note.line"), 0x808080);
    }

    private void renderRegionPage(GuiGraphics graphics, RedstoneStructureBlockEntity be) {
        // Region page captions are plain grey text at layout positions.
        caption(graphics, "region.name.caption", text("name"));

        // The slot line: what the block holds, or that it holds nothing.
        StructureProductData held = be.pending();
        // An empty slot is grey; in release mode a second red line follows, since there is nothing
        // to place.
        if (held == null) {
            graphics.drawString(font, fit(text("slot.empty").getString(), lx("region.takeout.button") - 12),
                    left + lx("region.slot.line"), top + ly("region.slot.line"), 0x808080);
            if (isRelease()) {
                graphics.drawString(font, fit(text("slot.need").getString(), lx("region.takeout.button") - 12),
                        left + lx("region.slot.line"), top + ly("region.slot.line") + 10, 0xFF5555);
            }
        } else {
            // The size is joined as "XxYxZ", so a 3 by 2 by 5 structure reads "3x2x5"; the wording
            // depends on whether it will be placed or only held.
            graphics.drawString(font,
                    fit((isRelease()
                            ? Component.translatable("redstonecircuit.structure.screen.slot.willPlace",
                                    held.name(),
                                    held.size().getX() + "x"
                                            + held.size().getY() + "x"
                                            + held.size().getZ())
                            : Component.translatable("redstonecircuit.structure.screen.slot.holds",
                                    held.name(),
                                    held.size().getX() + "x"
                                            + held.size().getY() + "x"
                                            + held.size().getZ()))
                            .getString(), lx("region.takeout.button") - 12),
                    left + lx("region.slot.line"), top + ly("region.slot.line"), 0x60D0FF);
        }

        caption(graphics, "region.offsetX.caption", text("axis.x"));
        caption(graphics, "region.offsetY.caption", text("axis.y"));
        caption(graphics, "region.offsetZ.caption", text("axis.z"));
        caption(graphics, "region.offset.note", text("region.offset.note"));

        // Size captions appear only in capture, matching the size boxes built for it.
        if (!isRelease()) {
            caption(graphics, "region.sizeX.caption", text("axis.x"));
            caption(graphics, "region.sizeY.caption", text("axis.y"));
            caption(graphics, "region.sizeZ.caption", text("axis.z"));
            caption(graphics, "region.size.note", text("region.size.note"));
        }
    }

    /**
     * Draws one grey caption at the layout position of the given id.
     */
    private void caption(GuiGraphics graphics, String id, Component text) {
        graphics.drawString(font, text, left + lx(id), top + ly(id), 0xA0A0A0);
    }

    private void renderPanelPage(GuiGraphics graphics, RedstoneStructureBlockEntity be) {
        // A locked panel page shows only a red notice in place of its editor.
        if (locked(PAGE_PANEL)) {
            graphics.drawString(font, fit(text("locked.panel").getString(), WIDTH - 16), left + 8, top + 48, 0xFF5555);
            return;
        }
        List<ActivationTable.ManualEntry> entries = be.manual();
        // The header gives the entry count, the configured entry limit, the 1-based page and the
        // page count.
        graphics.drawString(font,
                Component.translatable("redstonecircuit.structure.screen.panel.header",
                        entries.size(), RCConfig.structureManualEntryLimit(), page() + 1, PanelGrid.pages(entries.size())),
                left + lx("panel.header.line"), top + ly("panel.header.line"), 0xA0A0A0);

        caption(graphics, "panel.key.caption", text("panel.key"));
        caption(graphics, "panel.cellX.caption", text("axis.x"));
        caption(graphics, "panel.cellY.caption", text("axis.y"));
        caption(graphics, "panel.cellZ.caption", text("axis.z"));
        caption(graphics, "panel.strength.caption", text("panel.strength"));

        // Why nothing can be added is stated rather than left to be noticed.
        boolean region = border() != null;
        String hint;
        int colour;
        // No region takes priority over a selection, which takes priority over the reading hint.
        if (!region) {
            hint = text("panel.noregion").getString();
            colour = 0xFF5555;
        } else if (selectedEntry() != null) {
            hint = Component.translatable("redstonecircuit.structure.screen.panel.selected.hint",
                    selected + 1).getString();
            colour = 0x60D0FF;
        } else {
            hint = text(relative ? "panel.hint.rel" : "panel.hint.abs").getString();
            colour = 0x808080;
        }
        graphics.drawString(font, fit(hint, WIDTH - lx("panel.hint.line") - 8),
                left + lx("panel.hint.line"), top + ly("panel.hint.line"), colour);
    }

    private void renderFacePage(GuiGraphics graphics, RedstoneStructureBlockEntity be) {
        // A locked faces page shows only a red notice in place of its table.
        if (locked(PAGE_FACES)) {
            graphics.drawString(font, fit(text("locked.faces").getString(), WIDTH - 16), left + 8, top + 48, 0xFF5555);
            return;
        }
        graphics.drawString(font,
                Component.translatable("redstonecircuit.structure.screen.faces.header", faceEntries()),
                left + lx("faces.header.line"), top + ly("faces.header.line"), 0xA0A0A0);
        // Draws up to four rows from scroll and stops at the first index with no entry.
        for (int i = 0; i < ROWS; i++) {
            FaceRow entry = faceRow(scroll + i);
            if (entry == null) {
                break;
            }
            int rowY = top + ly("faces.rows") + i * lh("faces.rows");
            // Numbers rows from 1 across the whole table, so with scroll 4 the first visible row
            // is "5.".
            String text = (scroll + i + 1) + ". " + entry.face().getName()
                    + " -> " + cellAsTyped(entry.localPos()) + "@" + entry.strength();
            graphics.drawString(font, fit(text, lx("faces.remove.button") - 12), left + 8, rowY + 5, 0xE0E0E0);
        }
        caption(graphics, "faces.cellX.caption", text("axis.x"));
        caption(graphics, "faces.cellY.caption", text("axis.y"));
        caption(graphics, "faces.cellZ.caption", text("axis.z"));
        caption(graphics, "faces.strength.caption", text("panel.strength"));
        // Grey hint with a region; red warning without one, since adding needs it.
        if (border() != null) {
            graphics.drawString(font, fit(text("faces.hint").getString(), WIDTH - lx("faces.hint.line") - 8),
                    left + lx("faces.hint.line"), top + ly("faces.hint.line"), 0x808080);
        } else {
            graphics.drawString(font, fit(text("faces.noregion").getString(), WIDTH - lx("faces.hint.line") - 8),
                    left + lx("faces.hint.line"), top + ly("faces.hint.line"), 0xFF5555);
        }
    }

    private void renderOutputPage(GuiGraphics graphics, RedstoneStructureBlockEntity be) {
        // No lock check; this page is available in both io modes.
        graphics.drawString(font,
                Component.translatable("redstonecircuit.structure.screen.output.header", outputEntries()),
                left + lx("output.header.line"), top + ly("output.header.line"), 0xA0A0A0);
        for (int i = 0; i < ROWS; i++) {
            OutputRow entry = outputRow(scroll + i);
            if (entry == null) {
                break;
            }
            int rowY = top + ly("output.rows") + i * lh("output.rows");
            // Same row format as faces, with "<-" in place of "->".
            String text = (scroll + i + 1) + ". " + entry.face().getName()
                    + " <- " + cellAsTyped(entry.localPos()) + "@" + entry.strength();
            graphics.drawString(font, fit(text, lx("output.remove.button") - 12), left + 8, rowY + 5, 0xE0E0E0);
        }
        caption(graphics, "output.cellX.caption", text("axis.x"));
        caption(graphics, "output.cellY.caption", text("axis.y"));
        caption(graphics, "output.cellZ.caption", text("axis.z"));
        caption(graphics, "output.strength.caption", text("panel.strength"));
        // Grey hint with a region; red warning without one, since adding needs it.
        if (border() != null) {
            graphics.drawString(font, fit(text("output.hint").getString(), WIDTH - lx("output.hint.line") - 8),
                    left + lx("output.hint.line"), top + ly("output.hint.line"), 0x808080);
        } else {
            graphics.drawString(font, fit(text("output.noregion").getString(), WIDTH - lx("output.hint.line") - 8),
                    left + lx("output.hint.line"), top + ly("output.hint.line"), 0xFF5555);
        }
    }

    /** The preview state: none, shown or armed, plus why the region would be
     * refused or how many blocks a release would overwrite. */
    private void renderState(GuiGraphics graphics, RedstoneStructureBlockEntity be) {
        // The refusal check below needs the level's build heights.
        if (minecraft.level == null) {
            return;
        }
        StructurePreviews.Entry border = border();
        // Without a preview only the grey "none" line is drawn.
        if (border == null) {
            graphics.drawString(font, text("state.none"), left + 8, top + 198, 0xA0A0A0);
            return;
        }
        Component action = Component.translatable("redstonecircuit.structure.screen.action."
                + (border.release() ? "release" : "capture"));
        // An armed preview is drawn amber and a merely shown one blue.
        graphics.drawString(font, fit((border.armed()
                        ? Component.translatable("redstonecircuit.structure.screen.state.armed",
                                action, border.region().describe())
                        : Component.translatable("redstonecircuit.structure.screen.state.shown",
                                action, border.region().describe()))
                                .getString(), WIDTH - 16),
                left + 8, top + 198, border.armed() ? 0xFFC040 : 0x60D0FF);

        // Checked on the client against configured payload limits and the world's build height, so
        // the reason is shown before pressing.
        Optional<String> refusal = border.region().refusal(
                RCConfig.structurePayloadLimits(),
                minecraft.level.getMinBuildHeight(),
                minecraft.level.getMaxBuildHeight());
        // A refusal takes priority; the overwrite count appears only for a release that overwrites
        // blocks.
        if (refusal.isPresent()) {
            graphics.drawString(font, fit(refusal.get(), WIDTH - 16), left + 8, top + 210, 0xFF5555);
        } else if (border.release() && border.overwrite() > 0) {
            graphics.drawString(font, fit(Component.translatable(
                            "redstonecircuit.structure.screen.state.overwrite", border.overwrite())
                            .getString(), WIDTH - 16),
                    left + 8, top + 210, 0xFFC040);
        }
    }

    @Override
    public void onClose() {
        // Remembering first means sendWhatChanged reads the latest typed values through the
        // memory.
        rememberBoxes();
        sendWhatChanged();
        super.onClose();
    }

    /** Sends only the region and name that were edited and differ from what
     * the block already has. */
    private void sendWhatChanged() {
        // Nothing is sent once the block entity is gone.
        RedstoneStructureBlockEntity be = controller(controller);
        if (be == null) {
            return;
        }
        if (editedRegion) {
            PreviewRegion shown = shownRegion();
            PreviewRegion typed = typedRegionFrom(remembered(StructureScreenMemory.get(controller)));
            // The typed region is compared with the shown region, or the controller's one-cell
            // region when none is shown, and sent only when it differs.
            if (typed != null && !typed.equals(shown == null ? PreviewRegion.one(controller) : shown)) {
                send(RCNetwork.StructureEditPayload.region(controller, typed.min(), typed.size()));
            }
        }
        if (editedName) {
            // The typed name comes from the memory just written and is sent only when it differs
            // from the block's current name.
            String typed = remembered(StructureScreenMemory.get(controller)).name();
            if (typed != null && !typed.equals(be.structureName())) {
                send(RCNetwork.StructureEditPayload.text(controller,
                        RCNetwork.StructureEditPayload.Verb.SET_NAME, typed));
            }
        }
    }

    /** Like {@link #typedRegion()}, but read from remembered fields rather
     * than the live boxes. */
    private PreviewRegion typedRegionFrom(StructureScreenMemory.Fields fields) {
        // Read through the memory, so values typed on the region page still count when the screen
        // is closed from another page; unreadable offsets become 0 and sizes 1.
        RegionEditor editor = new RegionEditor(fields.relative(),
                new net.minecraft.core.Vec3i(intOr(fields.offsetX(), 0),
                        intOr(fields.offsetY(), 0), intOr(fields.offsetZ(), 0)),
                new net.minecraft.core.Vec3i(intOr(fields.sizeX(), 1),
                        intOr(fields.sizeY(), 1), intOr(fields.sizeZ(), 1)));
        PreviewRegion typed = editor.resolve(controller);
        // A capture keeps the typed size; a release swaps in the stored structure's size when it
        // has one.
        if (!isRelease()) {
            return typed;
        }
        StructureProductData pending = pendingOfController();
        return pending == null
                ? typed
                : new PreviewRegion(typed.min(), pending.size());
    }

    @Nullable private StructureProductData pendingOfController() {
        // Null without a block entity or without a stored structure.
        RedstoneStructureBlockEntity be = controller(controller);
        return be == null ? null : be.pending();
    }

    /**
     * Works like parse but on stored text: null, empty or unreadable text gives the fallback.
     */
    private static int intOr(@Nullable String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps a single-player game running while the screen is open, so previews and
        // syncing go on.
        return false;
    }
}
