/*
 * Keeps per-dimension diagnostic counters for carriers in three static LinkedHashMaps keyed by
 * dimension: one for pickup claims, one for server-to-client sync, one for what the client last
 * reported about rendering. The static note methods and the claims, sync and render getters create
 * a record on first touch and write its private fields directly. The IfAny getters only read, and
 * return null when a dimension was never touched. Claims and Sync counters only grow until clear
 * or clearAll drops the record, while Render fields are overwritten with each report. describe
 * turns each record into a single text line, and the maps are plain unsynchronized collections
 * shared by every caller.
 */
package com.sellatra.redstonecircuit.carrier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A record of what the carrier bookkeeping actually did, kept per dimension.
 */
public final class CarrierTrace {

    /** Pickup: how blocks are claimed into carriers. */
    public static final class Claims {
        /**
         * Each counter here is only ever incremented, by the outer class's note methods, which
         * reach these private fields directly because a nested class shares access with its
         * enclosing class; nothing resets them short of clear dropping the whole record.
         */
        private long entityClaims;
        private long provisionalClaims;
        private long reconciled;
        private long reconcileNoOps;
        private long reconcileFailures;
        private long emptyBlocks;

        /** Entity and provisional claims together. */
        public long claimed() {
            // Reconciles are not part of this sum; for example 3 entity claims and 2 provisional
            // claims give 5 however many reconciles ran.
            return entityClaims + provisionalClaims;
        }

        public long entityClaims() {
            return entityClaims;
        }

        public long provisionalClaims() {
            return provisionalClaims;
        }

        public long reconciled() {
            return reconciled;
        }

        /** Reconciles that moved nothing. */
        public long reconcileNoOps() {
            return reconcileNoOps;
        }

        /** A reconcile that could not run at all. */
        public long reconcileFailures() {
            return reconcileFailures;
        }

        public long emptyBlocks() {
            return emptyBlocks;
        }

        public String describe() {
            // The no-op and failure fragments appear only when their counters are above zero, so a
            // quiet level reads like "claim: claimed=5 (entity=3 provisional=2) reconciled=1
            // emptyBlocks=0", and a failure shows in upper case to stand out.
            return "claim: claimed=" + claimed()
                    + " (entity=" + entityClaims + " provisional=" + provisionalClaims + ")"
                    + " reconciled=" + reconciled
                    + (reconcileNoOps > 0 ? " reconcileNoOp=" + reconcileNoOps : "")
                    + (reconcileFailures > 0 ? " RECONCILE-FAILED=" + reconcileFailures : "")
                    + " emptyBlocks=" + emptyBlocks;
        }
    }

    /** Server to client sync. */
    public static final class Sync {
        /**
         * carriersSent is fed by two paths: +1 per noteCarrierSent and +N per noteSnapshotSent
         * with N carriers. hostsSent grows only by the live-host count passed to noteCarrierSent.
         */
        private long carriersSent;
        private long posesSent;
        private long hostsSent;
        private long snapshotsSent;
        private long restored;
        private long worldHostSuppressed;
        private long releasesDeferred;
        private long releasesDeferredSettled;
        private long releasesDeferredCancelled;

        public long carriersSent() {
            return carriersSent;
        }

        public long posesSent() {
            return posesSent;
        }

        public long hostsSent() {
            return hostsSent;
        }

        public long snapshotsSent() {
            return snapshotsSent;
        }

        public long restored() {
            return restored;
        }

        public long worldHostSuppressed() {
            return worldHostSuppressed;
        }

        public long releasesDeferred() {
            return releasesDeferred;
        }

        public long releasesDeferredSettled() {
            return releasesDeferredSettled;
        }

        public long releasesDeferredCancelled() {
            return releasesDeferredCancelled;
        }

        public String describe() {
            // Every field is always printed, and the settled/cancelled pair is glued to the
            // deferred count with no space, as in "deferredReleases=4(settled=3 cancelled=1)";
            // nothing here keeps settled plus cancelled equal to the deferred total.
            return "sync: carriersSent=" + carriersSent
                    + " posesSent=" + posesSent
                    + " hostsSent=" + hostsSent
                    + " snapshotsSent=" + snapshotsSent
                    + " restoredHosts=" + restored
                    + " worldHostSuppressed=" + worldHostSuppressed
                    + " deferredReleases=" + releasesDeferred
                    + "(settled=" + releasesDeferredSettled + " cancelled=" + releasesDeferredCancelled + ")";
        }
    }

    /** Client rendering, as last reported. */
    public static final class Render {
        /**
         * Unlike Claims and Sync, every Render field holds the latest value a setter or note
         * method wrote, not a running total.
         */
        private int carriersKnown;
        private int serverCarriers;
        private int hostsKnown;
        private int drawn;
        private int skippedNoPose;
        private int skippedFar;
        private int skippedStalePose;
        private int staleCarriers;
        private int hostsWithoutPose;
        private int fallingBack;
        private int landedHosts;
        private int landedSkippedBlock;
        private int landedDeferred;
        private int carriedSkippedBlock;
        private int drawnOffStructure;
        private int plotSpaceHosts;
        /**
         * -1 marks an unknown age; setPoseAge stores any negative value as -1 so poseAgeText has a
         * single sentinel to test.
         */
        private long poseAgeTicks = -1;
        /** Quads the shell and the component actually wrote last frame. */
        private int shellQuads;
        private int contentQuads;
        private int hostsDrawn;
        /** Hosts collected in the last frame; -1 until reported, in which case {@link #drawn} is used. */
        private int geometryHostsCollected = -1;
        /** The render settings, as the gates read them. */
        private String gates = "not reported yet";
        /**
         * Replaced by setFlushStages; describe appends this text raw, with no key in front.
         */
        private String flushStages = "not flushed yet";

        /**
         * The keys are compile-time String constants so they can serve as case labels in
         * frameCounter's switch; several differ from the field they read, such as landedWorldHost
         * reading landedSkippedBlock.
         */
        public static final String DRAWN_LAST_FRAME = "drawnLastFrame";
        public static final String SHELL_QUADS = "shellQuads";
        public static final String CONTENT_QUADS = "contentQuads";
        public static final String HOSTS_DRAWN = "hostsDrawn";
        public static final String SKIPPED_NO_POSE = "skippedNoPose";
        public static final String SKIPPED_STALE_POSE = "skippedStalePose";
        public static final String SKIPPED_FAR = "skippedFar";
        public static final String LANDED = "landed";
        public static final String LANDED_WORLD_HOST = "landedWorldHost";
        public static final String LANDED_DEFERRED = "landedDeferred";
        public static final String CARRIED_WORLD_HOST = "carriedWorldHost";
        public static final String DRAWN_OFF_STRUCTURE = "drawnOffStructure";
        public static final String PLOT_SPACE_HOSTS = "plotSpaceHosts";

        /** Quads emitted for the shell last frame. */
        public int shellQuads() {
            return shellQuads;
        }

        public int contentQuads() {
            return contentQuads;
        }

        public int hostsDrawn() {
            return hostsDrawn;
        }

        public String gates() {
            return gates;
        }

        /** One representative host of the last frame. Null when nothing was collected. */
        public @org.jetbrains.annotations.Nullable String hostDetail() {
            return hostDetail;
        }

        /**
         * Written only by setGeometry, and may be null there, which geometryExample turns into a
         * placeholder sentence.
         */
        private @org.jetbrains.annotations.Nullable String hostDetail;

        public void setGates(String gates) {
            // A null setting is stored as "-" so gates() and geometrySummary never print "null".
            this.gates = gates == null ? "-" : gates;
        }

        public void setGeometry(int shellQuads, int contentQuads, int hostsDrawn, @org.jetbrains.annotations.Nullable String hostDetail) {
            // Passes -1 as the collected count, which setGeometry keeps as "not reported", so the
            // verdict uses drawn instead.
            setGeometry(shellQuads, contentQuads, hostsDrawn, -1, hostDetail);
        }

        /** Also records how many hosts were collected this frame. */
        public void setGeometry(int shellQuads, int contentQuads, int hostsDrawn, int hostsCollected, @org.jetbrains.annotations.Nullable String hostDetail) {
            this.shellQuads = shellQuads;
            this.contentQuads = contentQuads;
            this.hostsDrawn = hostsDrawn;
            // Any negative count is clamped to -1; for example -5 becomes -1, so geometryVerdict's
            // >= 0 test reads it as not reported rather than as a real count.
            this.geometryHostsCollected = Math.max(hostsCollected, -1);
            this.hostDetail = hostDetail;
        }

        public void setFlushStages(String flushStages) {
            // A null argument gives "not reported", distinct from the initial "not flushed yet",
            // so the two states can be told apart in output.
            this.flushStages = flushStages == null ? "not reported" : flushStages;
        }

        public String flushStages() {
            return flushStages;
        }

        /** One line that states what the geometry figures mean, so a reader never has to decode them. */
        public String geometryVerdict() {
            // Example: geometryHostsCollected 4 with drawn 7 gives 4; with geometryHostsCollected
            // -1 and drawn 7 it gives 7.
            int collected = geometryHostsCollected >= 0 ? geometryHostsCollected : drawn;
            // No collected hosts means there is nothing to judge, so the verdict is empty and
            // callers can append it unconditionally.
            if (collected <= 0) {
                return "";
            }
            // Zero shell and zero content quads with hosts collected is the case singled out as a
            // full refusal, whatever hostsDrawn says.
            if (shellQuads == 0 && contentQuads == 0) {
                return " *** NOTHING EMITTED - " + collected + " host(s) were collected but every quad was"
                        + " skipped; the shell and the component were both refused before a vertex was"
                        + " written. Read the gates above: a mode/colour of zero is a setting, and"
                        + " forceOverlayDraw=true with this message is a renderer fault. ***";
            }
            // Example: 5 collected and hostsDrawn 3 yield " (of 5 collected, 3 emitted geometry)";
            // the leading space lets describe append it directly. Equal or higher hostsDrawn
            // yields nothing.
            if (hostsDrawn < collected) {
                return " (of " + collected + " collected, " + hostsDrawn + " emitted geometry)";
            }
            return "";
        }

        public int carriersKnown() {
            return carriersKnown;
        }

        public int serverCarriers() {
            return serverCarriers;
        }

        public int hostsKnown() {
            return hostsKnown;
        }

        public int drawn() {
            return drawn;
        }

        public int skippedNoPose() {
            return skippedNoPose;
        }

        public int skippedFar() {
            return skippedFar;
        }

        public int skippedStalePose() {
            return skippedStalePose;
        }

        public int staleCarriers() {
            return staleCarriers;
        }

        public int hostsWithoutPose() {
            return hostsWithoutPose;
        }

        public int fallingBack() {
            return fallingBack;
        }

        public int landedHosts() {
            return landedHosts;
        }

        public int landedSkippedBlock() {
            return landedSkippedBlock;
        }

        public int landedDeferred() {
            return landedDeferred;
        }

        public int carriedSkippedBlock() {
            return carriedSkippedBlock;
        }

        /** Hosts drawn far from their structure's own position. */
        public int drawnOffStructure() {
            return drawnOffStructure;
        }

        /** Hosts whose carrier-local coordinates look like a Sable plot space rather than a world position. */
        public int plotSpaceHosts() {
            return plotSpaceHosts;
        }

        public void setKnown(int carriers, int hosts) {
            this.carriersKnown = carriers;
            this.hostsKnown = hosts;
        }

        public void setServerCarriers(int carriers) {
            this.serverCarriers = carriers;
        }

        /**
         * Writes the same four fields as the outer noteRender, so whichever of the two runs last
         * for a dimension wins.
         */
        public void setFrame(int drawn, int skippedNoPose, int skippedFar, int skippedStalePose) {
            this.drawn = drawn;
            this.skippedNoPose = skippedNoPose;
            this.skippedFar = skippedFar;
            this.skippedStalePose = skippedStalePose;
        }

        public void setClientHeld(int staleCarriers, int hostsWithoutPose, int fallingBack) {
            this.staleCarriers = staleCarriers;
            this.hostsWithoutPose = hostsWithoutPose;
            this.fallingBack = fallingBack;
        }

        /** Record the age of the oldest pose behind a carried host; any negative value is stored as -1. */
        public void setPoseAge(long ticks) {
            // Example: -7 is stored as -1, while 0 and 12 are stored unchanged.
            this.poseAgeTicks = ticks < 0 ? -1 : ticks;
        }

        public void setLanded(int landedHosts, int landedSkippedBlock, int deferred, int carriedSkippedBlock) {
            this.landedHosts = landedHosts;
            this.landedSkippedBlock = landedSkippedBlock;
            this.landedDeferred = deferred;
            this.carriedSkippedBlock = carriedSkippedBlock;
        }

        public void setDrawCheck(int drawnOffStructure, int plotSpaceHosts) {
            this.drawnOffStructure = drawnOffStructure;
            this.plotSpaceHosts = plotSpaceHosts;
        }

        public void setSight(@org.jetbrains.annotations.Nullable CarrierHostCheck.Tally tally,
                             @org.jetbrains.annotations.Nullable String detail) {
            // A null tally is replaced by NONE so sight() never returns null; detail is kept as
            // given, null included.
            this.sight = tally == null ? CarrierHostCheck.Tally.NONE : tally;
            this.sightDetail = detail;
        }

        private CarrierHostCheck.Tally sight = CarrierHostCheck.Tally.NONE;
        private @org.jetbrains.annotations.Nullable String sightDetail;

        public CarrierHostCheck.Tally sight() { return sight; }

        public @org.jetbrains.annotations.Nullable String sightDetail() { return sightDetail; }

        public String describe() {
            // Output labels do not always match field names: carrierIndex is carriersKnown,
            // carriedIndex is hostsKnown, noPoseHosts is hostsWithoutPose. The server count
            // appears only when above zero, glued on as "carrierIndex=3(server=4)".
            return "render: carrierIndex=" + carriersKnown
                    + (serverCarriers > 0 ? "(server=" + serverCarriers + ")" : "")
                    + " carriedIndex=" + hostsKnown
                    + " drawnLastFrame=" + drawn
                    + " shellQuads=" + shellQuads
                    + " contentQuads=" + contentQuads
                    + " hostsDrawn=" + hostsDrawn
                    + " skippedNoPose=" + skippedNoPose
                    + " skippedStalePose=" + skippedStalePose
                    + " skippedFar=" + skippedFar
                    + " staleCarriers=" + staleCarriers
                    + " noPoseHosts=" + hostsWithoutPose
                    + " fallingBack=" + fallingBack
                    + " landed=" + landedHosts
                    + " landedWorldHost=" + landedSkippedBlock
                    + " landedDeferred=" + landedDeferred
                    + " carriedWorldHost=" + carriedSkippedBlock
                    + " drawnOffStructure=" + drawnOffStructure
                    + " plotSpaceHosts=" + plotSpaceHosts
                    + " " + flushStages
                    + " " + poseAgeText()
                    + geometryVerdict();
        }

        /** The part of {@link #describe()} that holds still between two frames. */
        public String describeWithoutFrameCounters() {
            // Leaves out the per-frame counters and the pose age, but unlike describe prefixes
            // flushStages with its key; the verdict can still change between frames because it
            // reads shellQuads, contentQuads and hostsDrawn.
            return "render: carrierIndex=" + carriersKnown
                    + (serverCarriers > 0 ? "(server=" + serverCarriers + ")" : "")
                    + " carriedIndex=" + hostsKnown
                    + " staleCarriers=" + staleCarriers
                    + " noPoseHosts=" + hostsWithoutPose
                    + " flushStages=" + flushStages
                    + geometryVerdict();
        }

        /** The per-frame counters, as space-separated key=value pairs. */
        public String frameCounters() {
            // The separator is added only before entries after the first, giving for example
            // "drawnLastFrame=2 shellQuads=48 contentQuads=0 ..." in COUNTERS order.
            StringBuilder sb = new StringBuilder();
            for (String key : frameCounterKeys()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(key).append('=').append(frameCounter(key));
            }
            return sb.toString();
        }

        /** The frame counters this record can read back by name. */
        public List<String> frameCounterKeys() {
            // Returns the shared list built by List.of, which cannot be modified, so callers
            // cannot alter the key set.
            return COUNTERS;
        }

        /**
         * The order here is the order frameCounters prints, and every entry needs a matching case
         * in frameCounter or frameCounters throws.
         */
        public static final List<String> COUNTERS = List.of(
                DRAWN_LAST_FRAME, SHELL_QUADS, CONTENT_QUADS, HOSTS_DRAWN,
                SKIPPED_NO_POSE, SKIPPED_STALE_POSE, SKIPPED_FAR,
                LANDED, LANDED_WORLD_HOST, LANDED_DEFERRED, CARRIED_WORLD_HOST,
                DRAWN_OFF_STRUCTURE, PLOT_SPACE_HOSTS);

        /**
         * Package-private lookup by key; an unknown key throws IllegalArgumentException instead of
         * returning a default.
         */
        int frameCounter(String key) {
            return switch (key) {
                case DRAWN_LAST_FRAME -> drawn;
                case SHELL_QUADS -> shellQuads;
                case CONTENT_QUADS -> contentQuads;
                case HOSTS_DRAWN -> hostsDrawn;
                case SKIPPED_NO_POSE -> skippedNoPose;
                case SKIPPED_STALE_POSE -> skippedStalePose;
                case SKIPPED_FAR -> skippedFar;
                case LANDED -> landedHosts;
                case LANDED_WORLD_HOST -> landedSkippedBlock;
                case LANDED_DEFERRED -> landedDeferred;
                case CARRIED_WORLD_HOST -> carriedSkippedBlock;
                case DRAWN_OFF_STRUCTURE -> drawnOffStructure;
                case PLOT_SPACE_HOSTS -> plotSpaceHosts;
                default -> throw new IllegalArgumentException("not a per-frame counter of this record: " + key);
            };
        }

        /** The geometry figures together with the render settings and the verdict. */
        public String geometrySummary() {
            // The gates text comes first so the settings sit beside the quad counts; flushStages
            // and the verdict follow, each taken as currently stored.
            return "geometry: " + gates
                    + "   shellQuads=" + shellQuads
                    + " contentQuads=" + contentQuads
                    + " hostsDrawn=" + hostsDrawn
                    + " (quads are the geometry actually written into the vertex buffers; a collected host"
                    + " with 0 of them is a host that was skipped by a setting or by the renderer,"
                    + " not a host that was drawn) "
                    + flushStages
                    + geometryVerdict();
        }

        /** The host behind the numbers, so a reading below names something real. */
        public String geometryExample() {
            // A null hostDetail, meaning setGeometry was last given no host, becomes a fixed
            // explanatory sentence.
            return "geometry host: " + (hostDetail == null
                    ? "(the last frame collected no host to name)" : hostDetail);
        }

        /**
         * How old the pose was, in ticks, for the oldest pose behind a carried
         * host this frame. -1 when unknown.
         */
        public long poseAgeTicks() {
            return poseAgeTicks;
        }

        /** The off-structure and plot-space counters, with the pose age. */
        public String drawCheckSummary(ResourceKey<Level> dimension) {
            return "drawCheck: offStructure=" + drawnOffStructure
                    + " plotSpace=" + plotSpaceHosts
                    + " " + poseAgeText()
                    + " (offStructure>0 = a component WAS drawn, more than 4.0 block(s) away from its"
                    + " structure's own position - look for the 'drawCheck carrier=' line to see both"
                    + " coordinates; plotSpace>0 = this carrier's local coordinates are a Sable-style"
                    + " plot space, which is expected for a sub-level and is only a fault when offStructure"
                    + " is also non-zero; poseAge>40 = the client is drawing an OLD pose, so offStructure=0"
                    + " does not mean the component is following the structure)";
        }

        private String poseAgeText() {
            // Any negative value here is the -1 sentinel, meaning nothing was drawn or the age was
            // never set.
            if (poseAgeTicks < 0) {
                return "poseAge=?(this frame drew nothing, or the age is not tracked)";
            }
            // Strictly greater than CarrierDrawCheck's warning threshold triggers the stale
            // banner; an age equal to the threshold still prints plainly.
            if (poseAgeTicks > CarrierDrawCheck.POSE_AGE_WARN_TICKS) {
                return "poseAge=" + poseAgeTicks + "t *** STALE POSE: the client is drawing the structure"
                        + " where it was " + poseAgeTicks + " tick(s) ago ***";
            }
            return "poseAge=" + poseAgeTicks + "t";
        }
    }

    /**
     * LinkedHashMap keeps dimensions in the order they were first recorded, should anything
     * iterate these maps.
     */
    private static final Map<ResourceKey<Level>, Claims> CLAIMS = new LinkedHashMap<>();
    private static final Map<ResourceKey<Level>, Sync> SYNC = new LinkedHashMap<>();
    private static final Map<ResourceKey<Level>, Render> RENDER = new LinkedHashMap<>();

    private CarrierTrace() {
    }

    public static Claims claims(ResourceKey<Level> dimension) {
        // computeIfAbsent creates an all-zero record on first call, so even a read through this
        // getter makes describe print counters instead of "nothing yet"; use claimsIfAny to look
        // without creating.
        return CLAIMS.computeIfAbsent(dimension, d -> new Claims());
    }

    public static Sync sync(ResourceKey<Level> dimension) {
        return SYNC.computeIfAbsent(dimension, d -> new Sync());
    }

    public static Render render(ResourceKey<Level> dimension) {
        return RENDER.computeIfAbsent(dimension, d -> new Render());
    }

    /** Null when nothing was recorded for this dimension yet. */
    public static Claims claimsIfAny(ResourceKey<Level> dimension) {
        // Unlike claims(dimension), this never creates a record.
        return CLAIMS.get(dimension);
    }

    public static Sync syncIfAny(ResourceKey<Level> dimension) {
        return SYNC.get(dimension);
    }

    public static Render renderIfAny(ResourceKey<Level> dimension) {
        return RENDER.get(dimension);
    }

    /** Never empty: one line each for claims, sync and render, "nothing yet" included. */
    public static List<String> describe(ResourceKey<Level> dimension) {
        // The IfAny lookups keep describe from creating records as a side effect.
        Claims claims = claimsIfAny(dimension);
        Sync sync = syncIfAny(dimension);
        Render render = renderIfAny(dimension);
        // Always three entries in a fixed order: claims, sync, render.
        List<String> out = new ArrayList<>(3);
        out.add(claims == null ? "claim: nothing picked up in this level yet" : claims.describe());
        out.add(sync == null ? "sync: nothing sent for this level yet" : sync.describe());
        out.add(render == null
                ? "render: the client has not reported yet (single-player: same game)"
                : render.describe());
        return out;
    }

    public static void clear(ResourceKey<Level> dimension) {
        // Removes all three records; the next note or getter call for this dimension starts again
        // from zeroed counters.
        CLAIMS.remove(dimension);
        SYNC.remove(dimension);
        RENDER.remove(dimension);
    }

    public static void clearAll() {
        CLAIMS.clear();
        SYNC.clear();
        RENDER.clear();
    }

    public static void noteEntityClaim(ResourceKey<Level> dimension) {
        // Creates the record if needed, so the first note for a dimension lands on a count of 1.
        claims(dimension).entityClaims++;
    }

    public static void noteProvisionalClaim(ResourceKey<Level> dimension) {
        claims(dimension).provisionalClaims++;
    }

    public static void noteReconcile(ResourceKey<Level> dimension, boolean movedSomething) {
        Claims claims = claims(dimension);
        // Each reconcile lands in exactly one of the two counters, so reconciled plus
        // reconcileNoOps is the number of noteReconcile calls.
        if (movedSomething) {
            claims.reconciled++;
        } else {
            claims.reconcileNoOps++;
        }
    }

    public static void noteReconcileFailure(ResourceKey<Level> dimension) {
        claims(dimension).reconcileFailures++;
    }

    public static void noteEmptyBlock(ResourceKey<Level> dimension) {
        claims(dimension).emptyBlocks++;
    }

    public static void noteCarrierSent(ResourceKey<Level> dimension, int liveHosts) {
        Sync sync = sync(dimension);
        sync.carriersSent++;
        // liveHosts is added as given; a zero adds nothing to hostsSent but still counts the
        // carrier.
        sync.hostsSent += liveHosts;
    }

    public static void notePoseSent(ResourceKey<Level> dimension) {
        sync(dimension).posesSent++;
    }

    public static void noteDeferredRelease(ResourceKey<Level> dimension) {
        sync(dimension).releasesDeferred++;
    }

    public static void noteDeferredReleaseSettled(ResourceKey<Level> dimension) {
        sync(dimension).releasesDeferredSettled++;
    }

    public static void noteDeferredReleaseCancelled(ResourceKey<Level> dimension) {
        sync(dimension).releasesDeferredCancelled++;
    }

    public static void noteSnapshotSent(ResourceKey<Level> dimension, int carriers) {
        Sync sync = sync(dimension);
        sync.snapshotsSent++;
        // Example: one snapshot of 3 carriers raises snapshotsSent by 1 and carriersSent by 3, and
        // leaves hostsSent untouched.
        sync.carriersSent += carriers;
    }

    public static void noteHostRestored(ResourceKey<Level> dimension) {
        sync(dimension).restored++;
    }

    public static void noteWorldHostSuppressed(ResourceKey<Level> dimension) {
        sync(dimension).worldHostSuppressed++;
    }

    public static void noteClientIndex(ResourceKey<Level> dimension, int carriers, int hosts) {
        Render render = render(dimension);
        // Sets the same two fields as Render.setKnown.
        render.carriersKnown = carriers;
        render.hostsKnown = hosts;
    }

    public static void noteServerCarriers(ResourceKey<Level> dimension, int carriers) {
        render(dimension).serverCarriers = carriers;
    }

    public static void noteRender(ResourceKey<Level> dimension, int drawn, int skippedNoPose, int skippedFar, int skippedStalePose) {
        // Touches only these four frame fields; the geometry, landed and draw-check figures keep
        // whatever they last held.
        Render render = render(dimension);
        render.drawn = drawn;
        render.skippedNoPose = skippedNoPose;
        render.skippedFar = skippedFar;
        render.skippedStalePose = skippedStalePose;
    }
}
