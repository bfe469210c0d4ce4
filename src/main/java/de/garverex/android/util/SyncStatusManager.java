/*
 * Keeps an in-memory table of sync jobs, one per module key, and announces additions, changes and
 * removals through local broadcasts. Callers get the shared manager through Companion.obtain,
 * which also installs the broadcast dispatcher; while the dispatcher is null, broadcasts are built
 * but not sent. submit adds a job unless one of the same type is already pending or running.
 * changeStatus and updateProgress move a job through its states, and removeFinished drops jobs
 * that have ended. Each job is a SyncStatus, which can be written to and read back from a Parcel
 * together with its SyncAction entries.
 */
package de.garverex.android.util;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.task2.CancelToken;
import app.task2.DefaultCanceler;

import de.garverex.android.module.Module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import logging.Logger;

/**
 * The table is guarded by its own monitor: submit, createStatus, removeFinished, hasActive,
 * changeStatus and updateProgress lock statuses, while getSyncStatus, getSyncStatuses and isActive
 * read it without locking.
 */
public final class SyncStatusManager {
   public static final Companion Companion = new Companion(null);
   public static final int DEFAULT_CAPACITY = 8;
   @SuppressLint({"StaticFieldLeak"})
   private static SyncStatusManager instance;
   /**
    * Replaced on every obtain call; while it is null, broadcastAdded and broadcastChanged build
    * their intent but send nothing.
    */
   private static LocalBroadcastManager dispatcher;
   private final Context context;
   /**
    * Holds one entry per module key, so a new status for a module replaces the old one; insertion
    * order is kept, and a replaced key keeps its original position in iteration.
    */
   private final LinkedHashMap<Integer, SyncStatusManager.SyncStatus> statuses;

   private SyncStatusManager(Context context) {
      this.context = context;
      this.statuses = new LinkedHashMap<>();
   }

   /**
    * Used by Companion.obtain; the marker argument is ignored and may be null.
    */
   public SyncStatusManager(Context context, DefaultConstructorMarker marker) {
      this(context);
   }

   public static final SyncStatusManager getInstance() {
      return instance;
   }

   public static final void setInstance(SyncStatusManager manager) {
      instance = manager;
   }

   public static final void setDispatcher(LocalBroadcastManager broadcastManager) {
      dispatcher = broadcastManager;
   }

   /**
    * Called only from submit while it holds the statuses lock; the new entry is stored first, then
    * the add broadcast is sent with its module key.
    */
   private final void addStatus(Module module, SyncStatusManager.SyncType type, SyncStatusManager.Status status, PendingIntent intent, List<SyncStatusManager.SyncStatus.SyncAction> actions) {
      SyncStatusManager.SyncStatus created = this.createStatus(module, type, status, intent, actions);
      this.broadcastAdded(created);
      SyncStatusManager.Status pending = SyncStatusManager.Status.PENDING;
   }

   private final SyncStatusManager.SyncStatus createStatus(Module module, SyncStatusManager.SyncType type, SyncStatusManager.Status status, PendingIntent intent, List<SyncStatusManager.SyncStatus.SyncAction> actions) {
      SyncStatusManager.SyncStatus created;
      synchronized (this.statuses) {
         // mask 464 leaves canceler, progress values and text at their defaults
         created = new SyncStatusManager.SyncStatus(module, type, intent, actions, null, status, 0L, 0L, null, 464, null);
         // put replaces any earlier entry for this module, whatever its type or state.
         this.statuses.put(module.getKey(), created);
      }
      return created;
   }

   private final void broadcastAdded(SyncStatusManager.SyncStatus syncStatus) {
      // Only the module key travels in the intent, so a receiver has to call getSyncStatus to read
      // the entry itself.
      Intent broadcast = new Intent("de.garverex.android.sync.status.appchange.add");
      broadcast.putExtra("module_key", syncStatus.getModuleKey());
      LocalBroadcastManager broadcastManager = dispatcher;
      if (broadcastManager != null) {
         broadcastManager.sendBroadcast(broadcast);
      }

   }

   /**
    * Picks one of three actions: a null status gives a list-wide change carrying reason, the
    * reason REMOVED gives a cancel action for that module, and anything else gives a per-module
    * change; reason is sent as an extra only in the list-wide case.
    */
   private final void broadcastChanged(SyncStatusManager.SyncStatus syncStatus, String reason) {
      Intent broadcast;
      if (syncStatus == null) {
         broadcast = new Intent("de.garverex.android.sync.status.listchange");
         broadcast.putExtra("reason_for_change", reason);
      } else if (reason != null && reason.equals("REMOVED")) {
         broadcast = new Intent("de.garverex.android.sync.status.appchange.cancel");
         broadcast.putExtra("module_key", syncStatus.getModuleKey());
      } else {
         broadcast = new Intent("de.garverex.android.sync.status.appchange.change");
         broadcast.putExtra("module_key", syncStatus.getModuleKey());
      }

      LocalBroadcastManager broadcastManager = dispatcher;
      if (broadcastManager != null) {
         broadcastManager.sendBroadcast(broadcast);
      }

   }

   // An ERROR status is never left; leaving CANCELED installs a fresh canceler and shows the status label.
   private final void applyStatus(SyncStatusManager.SyncStatus syncStatus, SyncStatusManager.Status newStatus, String text) {
      boolean changed;
      if (syncStatus.getStatus() != newStatus) {
         changed = true;
      } else {
         changed = false;
      }

      // newText stays empty unless the old status was neither CANCELED nor ERROR, and an empty
      // newText makes the stored text fall back to the new status's label. Example: RUNNING to
      // FINISHED with text null stores FINISHED's label, while the same call with text "done"
      // stores "done".
      String newText = "";
      String givenText = newText;
      if (text != null) {
         givenText = text;
      }

      // When the status is unchanged, nothing is stored and no broadcast is sent, even if text
      // differs.
      if (changed && syncStatus.getStatus() != SyncStatusManager.Status.ERROR) {
         SyncStatusManager.Status current = syncStatus.getStatus();
         SyncStatusManager.Status canceled = SyncStatusManager.Status.CANCELED;
         if (current == canceled) {
            // The old canceler belongs to the cancelled run, so a new DefaultCanceler is installed
            // before the status moves on.
            syncStatus.setCanceler(new DefaultCanceler());
         } else {
            newText = givenText;
         }

         syncStatus.setStatus(newStatus);
         if (newText.length() == 0) {
            text = newStatus.getLabel();
         } else {
            text = newText;
         }

         syncStatus.setText(text);
         // cancel() runs only after the new status and text are stored, so the entry already reads
         // CANCELED when the token fires.
         if (newStatus == canceled) {
            syncStatus.getCanceler().cancel();
         }

         this.broadcastChanged(syncStatus, null);
      }

   }

   // Adds a status unless a sync of the same type is already pending or running for the module.
   public final void submit(Module module, SyncStatusManager.SyncType type, SyncStatusManager.Status status, PendingIntent intent, List<SyncStatusManager.SyncStatus.SyncAction> actions) {
      // The lock covers both the lookup and addStatus, so no other submit can run between them.
      synchronized (this.statuses) {
         SyncStatusManager.SyncStatus existing = this.statuses.get(module.getKey());
         // An entry of another type is replaced whatever its state; submitting EXPORT while an
         // IMPORT for the same module is RUNNING overwrites it.
         if (existing != null && existing.getType() == type) {
            switch (existing.getStatus()) {
               case RUNNING:
               case PENDING: {
                  String permissionName = module.getPermissionName();
                  // The log line names the module by its permission name when that is non-blank,
                  // otherwise by its plain name.
                  String name = permissionName != null && !StringsKt.isBlank(permissionName) ? module.getPermissionName() : module.getName();
                  String action;
                  switch (type) {
                     case SYNC:
                        action = "synchronisiert";
                        break;
                     case IMPORT:
                        action = "importiert";
                        break;
                     case EXPORT:
                        action = "exportiert";
                        break;
                     case FILE_UPLOAD:
                     default:
                        action = "hochgeladen";
                        break;
                  }
                  Logger.debug(name + " wird bereits " + action + ".");
                  break;
               }
               // PENDING_CANCEL, FINISHED, CANCELED and ERROR entries of the same type are
               // replaced by the new one.
               default:
                  this.addStatus(module, type, status, intent, actions);
                  break;
            }
         } else {
            this.addStatus(module, type, status, intent, actions);
         }
      }
   }

   /**
    * Drops every entry whose status is FINISHED, CANCELED or ERROR, and keeps PENDING, RUNNING and
    * PENDING_CANCEL; with notifyRemoved, each dropped module gets a cancel broadcast before it is
    * removed.
    */
   public final void removeFinished(boolean notifyRemoved) {
      synchronized (this.statuses) {
         Iterator<Map.Entry<Integer, SyncStatusManager.SyncStatus>> iterator = this.statuses.entrySet().iterator();
         while (iterator.hasNext()) {
            Map.Entry<Integer, SyncStatusManager.SyncStatus> entry = iterator.next();
            if (entry.getValue().getStatus() != SyncStatusManager.Status.FINISHED && entry.getValue().getStatus() != SyncStatusManager.Status.CANCELED && entry.getValue().getStatus() != SyncStatusManager.Status.ERROR) {
               continue;
            }

            if (notifyRemoved) {
               this.broadcastChanged(entry.getValue(), "REMOVED");
            }

            // Removing through the iterator lets entries go during the loop; calling
            // statuses.remove here would make the next iterator.next throw
            // ConcurrentModificationException.
            iterator.remove();
         }
      }
   }

   /**
    * Returns null for an unknown key; the int is boxed to Integer to match the map's keys.
    */
   public final SyncStatusManager.SyncStatus getSyncStatus(int moduleKey) {
      return this.statuses.get(moduleKey);
   }

   public final Collection<SyncStatusManager.SyncStatus> getSyncStatuses() {
      // The view is live: it reflects later puts and removals, and hasActive iterates it inside
      // the statuses lock.
      return this.statuses.values();
   }

   /**
    * Active means PENDING or RUNNING; a null type matches any type, otherwise the entry's type
    * must equal it. Example: a RUNNING IMPORT entry gives true for IMPORT or null and false for
    * EXPORT, and an unknown key gives false.
    */
   public final boolean isActive(int moduleKey, SyncStatusManager.SyncType type) {
      SyncStatusManager.SyncStatus syncStatus = this.getSyncStatus(moduleKey);
      if (syncStatus != null) {
         boolean active;
         if (syncStatus.getStatus() != SyncStatusManager.Status.PENDING && syncStatus.getStatus() != SyncStatusManager.Status.RUNNING) {
            active = false;
         } else {
            active = true;
         }

         return type != null ? active & syncStatus.getType() == type : active;
      }

      return false;
   }

   /**
    * Passes each entry's own key and type to isActive, so the type check always holds and the
    * result is true if any entry is PENDING or RUNNING; an empty table gives false, and the loop
    * does not stop early.
    */
   public final boolean hasActive() {
      boolean anyActive;
      synchronized (this.statuses) {
         anyActive = false;
         for (SyncStatusManager.SyncStatus syncStatus : this.getSyncStatuses()) {
            boolean active = this.isActive(syncStatus.getModuleKey(), syncStatus.getType());
            if (active) {
               anyActive = active;
            }
         }
      }

      return anyActive;
   }

   /**
    * An unknown key is ignored without a broadcast; all transition rules are in applyStatus, which
    * runs under the lock.
    */
   public final void changeStatus(int moduleKey, SyncStatusManager.Status status, String text) {
      synchronized (this.statuses) {
         SyncStatusManager.SyncStatus syncStatus = this.statuses.get(moduleKey);
         if (syncStatus != null) {
            this.applyStatus(syncStatus, status, text);
         }
      }
   }

   /**
    * Sets RUNNING directly instead of going through applyStatus, so it also leaves ERROR or
    * FINISHED; a CANCELED status is kept, so a cancelled run ends cancelled. It broadcasts on
    * every other call, even when nothing changed.
    */
   public final void updateProgress(int moduleKey, String text, long progressMax, long progressCurrent) {
      synchronized (this.statuses) {
         SyncStatusManager.SyncStatus syncStatus = this.statuses.get(moduleKey);
         if (syncStatus != null && syncStatus.getStatus() != SyncStatusManager.Status.CANCELED) {
            syncStatus.setStatus(SyncStatusManager.Status.RUNNING);
            syncStatus.setText(text);
            // Both values are stored exactly as passed, without checking that current lies between
            // 0 and max.
            syncStatus.setProgressMax(progressMax);
            syncStatus.setProgressCurrent(progressCurrent);
            this.broadcastChanged(syncStatus, null);
         }
      }
   }

   /**
    * Each state carries the text that applyStatus stores when no text is given. PENDING and
    * RUNNING count as active, FINISHED, CANCELED and ERROR are dropped by removeFinished, and
    * PENDING_CANCEL is neither.
    */
   public static enum Status {
      PENDING("In der Warteliste"),
      RUNNING("Läuft"),
      FINISHED("Fertig gestellt"),
      PENDING_CANCEL("Wird abgebrochen"),
      CANCELED("Abgebrochen"),
      ERROR("Fehler aufgetreten");

      private final String label;

      private Status(String label) {
         this.label = label;
      }

      public final String getLabel() {
         return this.label;
      }
   }

   /**
    * Tells apart the jobs of one module: submit blocks a duplicate only when the type matches, and
    * it picks its log verb from the type.
    */
   public static enum SyncType {
      IMPORT("Import"),
      EXPORT("Export"),
      FILE_UPLOAD("Dateiupload"),
      SYNC("Synchronisation");

      private final String label;

      private SyncType(String label) {
         this.label = label;
      }

      public final String getLabel() {
         return this.label;
      }
   }

   /**
    * Record of one job whose module, type, intent and actions are fixed at construction, while
    * canceler, status, progress and text are changed in place by the manager. equals and hashCode
    * include the mutable fields, so an entry's hash changes as it progresses.
    */
   public static final class SyncStatus implements Parcelable {
      private final List<SyncStatusManager.SyncStatus.SyncAction> actions;
      private CancelToken canceler;
      private final PendingIntent intent;
      private final Module module;
      private SyncStatusManager.Status status;
      private long progressMax;
      private String text;
      private long progressCurrent;
      private final SyncStatusManager.SyncType type;
      /**
       * Reads the fields back in the same order writeToParcel wrote them.
       */
      public static final Parcelable.Creator<SyncStatusManager.SyncStatus> CREATOR = new SyncStatusManager.SyncStatus.SyncStatusCreator();
      public static final int DEFAULT_SIZE = 8;

      @Override
      public final int describeContents() {
         return 0;
      }

      /**
       * The Integer key from Module is unboxed to int, so module and its key must not be null.
       */
      public final int getModuleKey() {
         Number key = this.module.getKey();
         return key.intValue();
      }

      @Override
      public final void writeToParcel(Parcel dest, int flags) {
         dest.writeParcelable(this.module, flags);
         dest.writeString(this.type.name());
         dest.writeParcelable(this.intent, flags);
         List<SyncStatusManager.SyncStatus.SyncAction> actionList = this.actions;
         if (actionList == null) {
            dest.writeInt(0);
         } else {
            dest.writeInt(1);
            dest.writeInt(actionList.size());
            for (Object action : actionList) {
               dest.writeValue(action);
            }
         }

         // writeValue encodes the canceler only if Parcel supports its runtime type, such as
         // Parcelable or Serializable, and otherwise throws at runtime.
         dest.writeValue(this.canceler);
         dest.writeString(this.status.name());
         dest.writeLong(this.progressCurrent);
         dest.writeLong(this.progressMax);
         dest.writeString(this.text);
      }

      public final Module getModule() {
         return this.module;
      }

      public final SyncStatusManager.SyncType getType() {
         return this.type;
      }

      public final PendingIntent getIntent() {
         return this.intent;
      }

      public final List<SyncStatusManager.SyncStatus.SyncAction> getActions() {
         return this.actions;
      }

      public final CancelToken getCanceler() {
         return this.canceler;
      }

      public final void setCanceler(CancelToken canceler) {
         this.canceler = canceler;
      }

      public final SyncStatusManager.Status getStatus() {
         return this.status;
      }

      public final void setStatus(SyncStatusManager.Status status) {
         this.status = status;
      }

      public final long getProgressCurrent() {
         return this.progressCurrent;
      }

      public final void setProgressCurrent(long progressCurrent) {
         this.progressCurrent = progressCurrent;
      }

      public final long getProgressMax() {
         return this.progressMax;
      }

      public final void setProgressMax(long progressMax) {
         this.progressMax = progressMax;
      }

      public final String getText() {
         return this.text;
      }

      public final void setText(String text) {
         this.text = text;
      }

      // Default-argument constructor: set bits in mask replace the matching arguments with their defaults.
      public SyncStatus(Module module, SyncStatusManager.SyncType type, PendingIntent intent, List actions, CancelToken canceler, SyncStatusManager.Status status, long progressCurrent, long progressMax, String text, int mask, DefaultConstructorMarker marker) {
         // Example: createStatus passes 464, which has bits 16, 64, 128 and 256 set, so the
         // canceler becomes a new DefaultCanceler, both progress values become 0 and text becomes
         // ""; bits 4 and 8 are clear, so intent and actions are kept as given.
         this(module, type, (mask & 4) != 0 ? null : intent, (mask & 8) != 0 ? null : actions,
               (mask & 16) != 0 ? new DefaultCanceler() : canceler, status, (mask & 64) != 0 ? 0L : progressCurrent,
               (mask & 128) != 0 ? 0L : progressMax, (mask & 256) != 0 ? "" : text);
      }

      public SyncStatus(Module module, SyncStatusManager.SyncType type, PendingIntent intent, List<SyncStatusManager.SyncStatus.SyncAction> actions, CancelToken canceler, SyncStatusManager.Status status, long progressCurrent, long progressMax, String text) {
         this.module = module;
         this.type = type;
         this.intent = intent;
         this.actions = actions;
         this.canceler = canceler;
         this.status = status;
         this.progressCurrent = progressCurrent;
         this.progressMax = progressMax;
         this.text = text;
      }

      @Override
      public String toString() {
         Module module = this.module;
         SyncStatusManager.SyncType type = this.type;
         PendingIntent intent = this.intent;
         List actions = this.actions;
         CancelToken canceler = this.canceler;
         SyncStatusManager.Status status = this.status;
         long progressCurrent = this.progressCurrent;
         long progressMax = this.progressMax;
         String text = this.text;
         return "SyncStatus(module=" + module + ", type=" + type + ", intent=" + intent + ", actions=" + actions + ", canceler=" + canceler + ", status=" + status + ", progressCurrent=" + progressCurrent + ", progressMax=" + progressMax + ", text=" + text + ")";
      }

      @Override
      public int hashCode() {
         // Uses the multiply-by-31 scheme over the constructor's field order; a null intent or
         // actions counts as 0, while a null module, type, canceler, status or text makes this
         // throw.
         int result = (this.module.hashCode() * 31 + this.type.hashCode()) * 31;
         PendingIntent intent = this.intent;
         result = (result + (intent == null ? 0 : intent.hashCode())) * 31;
         List<SyncStatusManager.SyncStatus.SyncAction> actions = this.actions;
         return (((((result + (actions != null ? actions.hashCode() : 0)) * 31 + this.canceler.hashCode()) * 31 + this.status.hashCode()) * 31
               + Long.hashCode(this.progressCurrent)) * 31 + Long.hashCode(this.progressMax)) * 31 + this.text.hashCode();
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof SyncStatusManager.SyncStatus)) {
            return false;
         } else {
            SyncStatusManager.SyncStatus that = (SyncStatusManager.SyncStatus) other;
            if (!Objects.equals(this.module, that.module)) {
               return false;
            } else if (this.type != that.type) {
               return false;
            } else if (!Objects.equals(this.intent, that.intent)) {
               return false;
            } else if (!Objects.equals(this.actions, that.actions)) {
               return false;
            } else if (!Objects.equals(this.canceler, that.canceler)) {
               return false;
            } else if (this.status != that.status) {
               return false;
            } else if (this.progressCurrent != that.progressCurrent) {
               return false;
            } else if (this.progressMax != that.progressMax) {
               return false;
            } else {
               return Objects.equals(this.text, that.text);
            }
         }
      }

      /**
       * Immutable action attached to a SyncStatus, made of a title, a list of Status values, a
       * PendingIntent and an icon resource id, all parcelled in the order CREATOR reads them.
       */
      public static final class SyncAction implements Parcelable {
         private final String title;
         private final List<SyncStatusManager.Status> statusList;
         private final PendingIntent intent;
         private final int iconRes;
         public static final Parcelable.Creator<SyncStatusManager.SyncStatus.SyncAction> CREATOR = new Parcelable.Creator<SyncStatusManager.SyncStatus.SyncAction>() {
            @Override
            public SyncStatusManager.SyncStatus.SyncAction createFromParcel(Parcel parcel) {
               String title = parcel.readString();
               // The status list goes through writeValue and readValue as a plain List, so its
               // element type is not checked when it is read.
               List statusList = (List) parcel.readValue(SyncAction.class.getClassLoader());
               PendingIntent intent = (PendingIntent) parcel.readParcelable(SyncAction.class.getClassLoader());
               int iconRes = parcel.readInt();
               return new SyncStatusManager.SyncStatus.SyncAction(title, statusList, intent, iconRes);
            }

            @Override
            public SyncStatusManager.SyncStatus.SyncAction[] newArray(int size) {
               return new SyncStatusManager.SyncStatus.SyncAction[size];
            }
         };

         @Override
         public int describeContents() {
            return 0;
         }

         // Field order here must match CREATOR.createFromParcel.
         @Override
         public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeValue(this.statusList);
            dest.writeParcelable(this.intent, flags);
            dest.writeInt(this.iconRes);
         }

         public final String getTitle() {
            return this.title;
         }

         public final List<SyncStatusManager.Status> getStatusList() {
            return this.statusList;
         }

         public final PendingIntent getIntent() {
            return this.intent;
         }

         public final int getIconRes() {
            return this.iconRes;
         }

         // Default-argument constructor: bit 8 in mask makes the icon resource 0.
         public SyncAction(String title, List statusList, PendingIntent intent, int iconRes, int mask, DefaultConstructorMarker marker) {
            this(title, statusList, intent, (mask & 8) != 0 ? 0 : iconRes);
         }

         public SyncAction(String title, List<? extends SyncStatusManager.Status> statusList, PendingIntent intent, int iconRes) {
            this.title = title;
            // The cast only narrows the wildcard type; the caller's list object is stored, not
            // copied.
            this.statusList = (List<SyncStatusManager.Status>) statusList;
            this.intent = intent;
            this.iconRes = iconRes;
         }

         @Override
         public String toString() {
            String title = this.title;
            List statusList = this.statusList;
            PendingIntent intent = this.intent;
            int iconRes = this.iconRes;
            return "SyncAction(title=" + title + ", statusList=" + statusList + ", intent=" + intent + ", iconRes=" + iconRes + ")";
         }

         @Override
         public int hashCode() {
            // title, statusList and intent must be non-null here, unlike in equals, which compares
            // them with Objects.equals.
            int titleHash = this.title.hashCode();
            int statusListHash = this.statusList.hashCode();
            return ((titleHash * 31 + statusListHash) * 31 + this.intent.hashCode()) * 31 + Integer.hashCode(this.iconRes);
         }

         @Override
         public boolean equals(Object other) {
            if (this == other) {
               return true;
            } else if (!(other instanceof SyncStatusManager.SyncStatus.SyncAction)) {
               return false;
            } else {
               SyncStatusManager.SyncStatus.SyncAction that = (SyncStatusManager.SyncStatus.SyncAction) other;
               if (!Objects.equals(this.title, that.title)) {
                  return false;
               } else if (!Objects.equals(this.statusList, that.statusList)) {
                  return false;
               } else if (!Objects.equals(this.intent, that.intent)) {
                  return false;
               } else {
                  return this.iconRes == that.iconRes;
               }
            }
         }
      }

      /**
       * Reads the fields in the same order writeToParcel wrote them; every nested read uses this
       * class's class loader so that Module, PendingIntent, CancelToken and SyncAction values can
       * be rebuilt.
       */
      public static final class SyncStatusCreator implements Parcelable.Creator<SyncStatusManager.SyncStatus> {
         @Override
         public final SyncStatusManager.SyncStatus createFromParcel(Parcel parcel) {
            Module module = (Module) parcel.readParcelable(SyncStatus.class.getClassLoader());
            SyncStatusManager.SyncType type = SyncStatusManager.SyncType.valueOf(parcel.readString());
            PendingIntent intent = (PendingIntent) parcel.readParcelable(SyncStatus.class.getClassLoader());
            ArrayList actions;
            // A 0 flag restores actions as null rather than as an empty list; otherwise exactly
            // size values are read.
            if (parcel.readInt() == 0) {
               actions = null;
            } else {
               int size = parcel.readInt();
               actions = new ArrayList(size);

               for (int index = 0; index != size; ++index) {
                  actions.add(parcel.readValue(SyncStatus.class.getClassLoader()));
               }
            }

            CancelToken canceler = (CancelToken) parcel.readValue(SyncStatus.class.getClassLoader());
            SyncStatusManager.Status status = SyncStatusManager.Status.valueOf(parcel.readString());
            long progressCurrent = parcel.readLong();
            long progressMax = parcel.readLong();
            String text = parcel.readString();
            // The full constructor restores the parcelled canceler, progress and text as they
            // were, instead of resetting them to defaults.
            return new SyncStatusManager.SyncStatus(module, type, intent, actions, canceler, status, progressCurrent, progressMax, text);
         }

         @Override
         public final SyncStatusManager.SyncStatus[] newArray(int size) {
            return new SyncStatusManager.SyncStatus[size];
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Creation is checked again inside the Companion's monitor, so two callers that both pass
       * the first null check still build only one manager. The manager keeps the first caller's
       * ctx, and later calls use theirs only to look up the dispatcher.
       */
      public final SyncStatusManager obtain(Context ctx) {
         if (SyncStatusManager.getInstance() == null) {
            synchronized (this) {
               if (SyncStatusManager.getInstance() == null) {
                  SyncStatusManager.setInstance(new SyncStatusManager(ctx, null));
               }
            }
         }

         // LocalBroadcastManager.getInstance returns one instance per process, so setting the
         // dispatcher on every call stores the same object again.
         SyncStatusManager.setDispatcher(LocalBroadcastManager.getInstance(ctx));
         return SyncStatusManager.getInstance();
      }
   }
}
