/*
 * Sends locally edited features to a server through an ExchangeClient, entity by entity, and later
 * removes the exported rows from the local store. export walks the configured root entities and
 * queries their pending inserts, updates and deletes from the FeatureProvider. It hands each set
 * to exportEntity, which recurses into child entities inside the parent's transaction. Server IDs
 * returned for inserts are remembered per table so that children's foreign keys can be rewritten.
 * Local IDs of sent features collect in a per-transaction cache that moves to the deletion list
 * only after a commit, and deleteExportedData deletes exactly those rows afterwards.
 */
package de.garverex.android.exchange.export;


import de.garverex.android.map.R;
import app.feature.FeatureAttributes;
import app.feature.FeatureIterator;

import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;

import app.util.AppVersions;
import app.util.PhotoCache;

import app.config.AppConstants;
import logging.Logger;
import app.task2.CancelToken;

import android.app.ProgressDialog;
import android.content.Context;

import de.garverex.android.exchange.ExchangeException;
import de.garverex.android.exchange.ExchangeHelper;
import de.garverex.android.feature.Feature;
import de.garverex.mobile.mobile.lib.model.base.models.exp.ExportEntity;

import java.io.File;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class EntityExporter {

	/**
	 * Suffix appended to a feature ID to form the key under which the server result map reports an
	 * extra error for that feature, e.g. "17" becomes "17_Error".
	 */
	private static final String ID_EXTENSION = "_Error";
	/**
	 * Message fragment that marks a permissions failure; export and uploadExportedFiles rethrow
	 * any error whose message contains it even when continueOnError is set.
	 */
	private static final String INSUFFICIENT_RIGHTS = "unzureichende Berechtigungen";

	/**
	 * Root entities in export order; the deletion methods walk a reversed copy. The caller's list
	 * is stored as given, so addEntity and removeEntity change it directly.
	 */
	private final List<ExportEntity> exportEntities;
	protected final FeatureProvider lfp;
	protected final ExchangeClient mfp;
	private final AppConstants appConstants;
	private final PhotoExportManager photoExportHandler;

	/**
	 * Per export table, maps a local feature ID to the ID the server returned on insert; filled by
	 * extendFeatureIdsMapping and read by setForeignKeyAttribute to point children at their new
	 * parent.
	 */
	protected final Map<String, Map<Integer, Integer>> featureIdMapping = new HashMap<String, Map<Integer, Integer>>();
	/**
	 * Per export table, local IDs whose export has been committed; deleteExportedEntityData
	 * removes these rows locally and then empties the set.
	 */
	protected final Map<String, Set<String>> featureIds2Delete = new HashMap<String, Set<String>>();
	/**
	 * Per export table, local IDs sent inside the transaction that is still open; merged into
	 * featureIds2Delete after a commit and discarded after a rollback, so rolled-back rows are not
	 * deleted locally.
	 */
	protected final Map<String, Set<String>> featureIds2DeleteTransactionCache = new HashMap<String, Set<String>>();

	/**
	 * Each distinct error reported through createExportException, in order of first occurrence.
	 */
	private final List<Exception> exportExceptions = new ArrayList<Exception>();

	/**
	 * Static, so the version code is read once and shared by every instance.
	 */
	private static String appVersion;
	private de.garverex.android.util.SyncStatusManager syncStatusManager;
	/**
	 * When true, a failing root entity or root feature is rolled back and logged, and the export
	 * moves on to the next one.
	 */
	private boolean continueOnError = false;

	public EntityExporter(final FeatureProvider lfp, final ExchangeClient mfp,
			final List<ExportEntity> exportEntities, final AppConstants appConstants, final Context ctx) {
		this.lfp = lfp;
		this.mfp = mfp;
		this.exportEntities = exportEntities;
		this.appConstants = appConstants;
		// appConstants and mfp must be assigned before this call because the default
		// createPhotoExportHandler passes both to PhotoExportManager.
		photoExportHandler = createPhotoExportHandler(ctx);
	}

	public boolean addEntity(final ExportEntity exportEntity) {
		return exportEntities.add(exportEntity);
	}

	/**
	 * Queues every feature of a batch under the entity's export table in the transaction cache.
	 */
	private void addFeature4Deletion4PendingTransaction(final ExportEntity entity, final List<Feature> features) {
		for (final Feature f : features)
			addFeature4Deletion4PendingTransaction(entity, f);
	}

	/**
	 * Stores the local ID from FeatureAttributes, not getID, in the set for the entity's export
	 * table, creating the set on first use; the set keeps repeated calls for one feature from
	 * adding it twice.
	 */
	private void addFeature4Deletion4PendingTransaction(final ExportEntity entity, final Feature feature) {
		Set<String> deleteIds = featureIds2DeleteTransactionCache.get(entity.getExportTable());
		if (deleteIds == null) {
			deleteIds = new HashSet<String>();
			featureIds2DeleteTransactionCache.put(entity.getExportTable(), deleteIds);
		}
		deleteIds.add(FeatureAttributes.getLocalId(feature));
	}

	/**
	 * Child classes may adjust the feature data e.g. setting default data in mandatory fields. This can be
	 * necessary e.g. when the server does a constraint check for not null attributes but client features does
	 * not have these values set.
	 */
	protected void adjustFeatureBeforeInsert(final Integer transactionId, final List<Feature> row, final String table) {
	}

	/**
	 * SneakyThrows lets the checked SQLIntegrityConstraintViolationException escape undeclared. It
	 * is thrown only when the result map holds exactly "constraint error" under the extended key,
	 * e.g. resultIds["17_Error"] for ID "17"; any other value or no entry lets the export go on.
	 */
	@SneakyThrows
	void check4AdditionalServerErrors(final Context ctx, final String id, final Map<String, String> resultIds) {
		if (resultIds.containsKey(getExtendedId(id))
				&& StringUtils.equals(resultIds.get(getExtendedId(id)), "constraint error"))
			throw new SQLIntegrityConstraintViolationException(ctx.getString(R.string.syncExceptionsFk_Unvollstaendig));
	}

	/**
	 * Validates the whole definition up front, so a bad child configuration fails before anything
	 * is sent.
	 */
	private void checkChildEntitiesAllowed() {
		for (final ExportEntity n : exportEntities)
			checkChildEntitiesAllowed(n);
	}

	/**
	 * An INSERT entity may have only INSERT children and a DELETE entity only DELETE children,
	 * otherwise an ExchangeException is thrown; other parent types accept any child type. Only the
	 * direct children of the given entity are visited.
	 */
	@SneakyThrows
	private void checkChildEntitiesAllowed(final ExportEntity exportEntity) {
		if (exportEntity.hasChildEntities()) {
			for (final ExportEntity n : exportEntity.getChildEntities()) {
				if (exportEntity.getExportType() == ExchangeClient.INSERT && n.getExportType() != ExchangeClient.INSERT)
					throw new ExchangeException(
							"Fehler in der Exportdefinition. Entitäten vom Typ Einfügen unterstützen nur untergeordnete Entitäten des gleichen Typs.");
				if (exportEntity.getExportType() == ExchangeClient.DELETE && n.getExportType() != ExchangeClient.DELETE)
					throw new ExchangeException(
							"Fehler in der Exportdefinition. Entitäten vom Typ Löschen unterstützen nur untergeordnete Entitäten des gleichen Typs.");
			}
		}
	}

	/**
	 * Called after a rollback so that IDs from the failed transaction never reach
	 * featureIds2Delete.
	 */
	private void clearAllPendingTransactionFeaturesFromDeletionList() {
		featureIds2DeleteTransactionCache.clear();
	}

	public void clearEntities(final ExportEntity exportEntity) {
		exportEntities.clear();
	}

	/**
	 * Wraps any throwable that is not already an ExchangeException, then records and logs it only
	 * the first time. contains relies on equals, so an exception rethrown up through nested
	 * exportEntity calls and export is logged once. The log line joins the entity name (or
	 * "Unknown" when entity is null), the feature info when both entity and feature are given, and
	 * the message.
	 */
	protected de.garverex.android.exchange.ExchangeException createExportException(final Context ctx, final ExportEntity entity,
			final Feature feature, final Throwable t) {
		de.garverex.android.exchange.ExchangeException ex;
		if (t instanceof de.garverex.android.exchange.ExchangeException)
			ex = (de.garverex.android.exchange.ExchangeException) t;
		else
			ex = new de.garverex.android.exchange.ExchangeException(t);
		if (!exportExceptions.contains(ex)) {
			exportExceptions.add(ex);
			String entityName;
			if (entity != null)
				entityName = entity.getEntityName();
			else
				entityName = "Unknown";
			if (entity != null && feature != null)
				entityName += (" " + getEntityFeatureInfo(feature, entity.getExportType()));
			final String msg = ctx.getString(R.string.export_exception_template, entityName, ex.getMessage());
			Logger.error(msg, msg);
		}

		return ex;
	}

	/**
	 * Overridable factory called from the constructor; the default builds the manager from
	 * appConstants, the context and mfp.
	 */
	public PhotoExportManager createPhotoExportHandler(final Context ctx) {
		return new PhotoExportManager(appConstants, ctx, mfp);
	}

	/**
	 * Wipes every row of each configured table locally, walking entities in reverse order and
	 * children before parents, the opposite of the export order. Cancellation stops before the
	 * next root entity; a failure is recorded and rethrown unless continueOnError is set.
	 */
	@SneakyThrows
	public void deleteAllData(final Context ctx, final ProgressDialog dlgProgress, final CancelToken cancel) {
		final List<ExportEntity> nList = new ArrayList<ExportEntity>(exportEntities);
		Collections.reverse(nList); // Daten rückwärts löschen
		for (final ExportEntity n : nList) {
			try {
				if (cancel.isCancelled())
					return;
				deleteAllEntityData(ctx, n, dlgProgress, cancel);
			} catch (final Throwable t) {
				final de.garverex.android.exchange.ExchangeException ex = createExportException(ctx, n, null, t);
				if (!continueOnError)
					throw ex;
			}
		}
	}

	private void deleteAllEntityData(final Context ctx, final ExportEntity entity, final ProgressDialog dlgProgress,
			final CancelToken cancel) {
		if (cancel.isCancelled())
			return;

		// Zunächst Kindentitäten löschen
		for (final ExportEntity child : entity.getChildEntities())
			deleteAllEntityData(ctx, child, dlgProgress, cancel);

		// The progress message is posted only when a dialog is given; the dialog itself is not
		// used otherwise.
		if (dlgProgress != null)
			info(ctx, appConstants.getSurveyId(), ctx.getString(R.string.cleanupAllDatasets, entity.getEntityName()), -1, -1);

		Logger.debug("Cleanup " + entity.getEntityName() + " (all datasets)");
		lfp.deleteFeatures(ctx, entity.getExportTable(), "all");

		// Liste der zukünftig zu löschenden FIDs löschen
		final Set<String> fids2Delete = featureIds2Delete.get(entity.getExportTable());
		// The rows are already gone, so any pending targeted deletes for the table are dropped
		// too.
		if (fids2Delete != null)
			fids2Delete.clear();
	}

	/**
	 * Deletes locally only the rows whose export was committed, in reverse entity order and
	 * children first, so child rows go before the parents they refer to. Errors are handled as in
	 * deleteAllData.
	 */
	@SneakyThrows
	public void deleteExportedData(final Context ctx, final ProgressDialog dlgProgress, final CancelToken cancel) {
		final List<ExportEntity> nList = new ArrayList<ExportEntity>(exportEntities);
		Collections.reverse(nList);
		for (final ExportEntity n : nList) {
			try {
				if (cancel.isCancelled())
					return;
				deleteExportedEntityData(ctx, n, dlgProgress, cancel);
			} catch (final Throwable t) {
				final de.garverex.android.exchange.ExchangeException ex = createExportException(ctx, n, null, t);
				if (!continueOnError)
					throw ex;
			}
		}
	}

	private void deleteExportedEntityData(final Context ctx, final ExportEntity entity, final ProgressDialog dlgProgress,
			final CancelToken cancel) {
		if (cancel.isCancelled())
			return;

		// Zunächst Kindentitäten löschen
		for (final ExportEntity child : entity.getChildEntities())
			deleteExportedEntityData(ctx, child, dlgProgress, cancel);

		// IDs are kept as strings and parsed back to int for deleteFeatureById; the set is emptied
		// afterwards, so a second call does nothing for this table.
		final Set<String> fids = featureIds2Delete.get(entity.getExportTable());
		if (fids != null && !fids.isEmpty()) {
			info(ctx, appConstants.getSurveyId(), ctx.getString(R.string.cleanupDatasets, entity.getEntityName(), fids.size()), -1,
					-1);

			Logger.debug("Cleanup " + entity.getEntityName() + " (datasets: " + fids.size() + ")");
			for (final String id : fids)
				lfp.deleteFeatureById(ctx, entity.getExportTable(), Integer.parseInt(id));

			fids.clear();
		}
	}

	/**
	 * Exportiert alle Features (und Kindfeatures) einer {@link ExportEntity} in Abhängigkeit von der festgelegten
	 * Aktion.
	 */
	@SneakyThrows
	private void exportEntity(final Context ctx, final ExportEntity entity, final List<Feature> features,
			final Integer transactionId, final Long lastSyncTime, final ProgressDialog dialog, final CancelToken cancel) {
		if (cancel.isCancelled())
			return;

		// transId starts as the caller's transaction; null means this call opens, commits or rolls
		// back its own.
		Integer transId = transactionId;
		final de.garverex.android.exchange.ExchangeHelper helper = new de.garverex.android.exchange.ExchangeHelper();
		// With child entities each feature is exported on its own, followed by its children, so a
		// root feature and its whole subtree share one transaction; e.g. 3 root features give 3
		// transactions.
		if (entity.hasChildEntities()) { // Kind-Entities
			int count = 0;
			for (final Feature f : features) {
				if (cancel.isCancelled())
					return;

				++count;
				boolean manageOwnTransaction = false;
				if (transId == null) { // Wenn der Parameter NULL ist, kümmert sich dieser Aufruf um seine eigene Transaktion
					// Progress is reported only by the call that owns the transaction, counting
					// features, e.g. 2 of 5.
					info(ctx, appConstants.getSurveyId(), ctx.getString(R.string.exportFeatureProgress, entity.getEntityName(), count, features.size()),
							count, features.size());
					transId = mfp.addTransaction();
					Logger.info(String.format("Export von %s %s (Operation: %s)", entity.getEntityName(), //
							getEntityFeatureInfo(f, entity.getExportType()),
							getExportTypeText(entity.getExportType())));
					manageOwnTransaction = true;
				}

				try {
					final List<Feature> list = new ArrayList<Feature>();
					list.add(f);

					// Rewrites the parent foreign key to the server ID assigned earlier in this
					// run before the feature is sent.
					updateForeignKeyAttributes(entity, f);
					// The feature's own pending operation decides what is sent; the entity's
					// export type only limits which operations are allowed.
					final Integer dml = ExchangeHelper.getDMLOperation(f);
					boolean entitySkipped = false;

					// Insert
					if (hasExportType(entity.getExportType(), ExchangeClient.INSERT)) {
						// Under an INSERT-only entity a feature that is not new is left out
						// together with its children. Under -1 the update and delete branches
						// below still get their turn.
						if (dml != null && dml.equals(ExchangeClient.INSERT)) {
							adjustFeatureBeforeInsert(ExchangeClient.INSERT, list, entity.getExportTable());
							final Map<String, String> resultIds = mfp.insertFeatures(transId, list,
									entity.getExportTablePkSequence(), //
									Arrays.asList(entity.getExportTableAtts2Ignore()), getAppVersion(ctx));
							helper.checkInserts(list, resultIds, entity.getEntityName(), Collections.EMPTY_MAP, ctx);
							if (StringUtils.equals(resultIds.get(list.get(0).getID()), "not found")) { // Parenttabelle ist evtl. nicht
																																												 // synchronisiert worden
								final List<String> entityNames = new ArrayList<String>();
								for (final ExportEntity child : entity.getChildEntities())
									if (!entityNames.contains(child.getEntityName()))
										entityNames.add(child.getEntityName());
								Logger.info(ctx.getString(R.string.featureNotFoundChildrenSkipped, entity.getEntityName(),
										getEntityFeatureInfo(list.get(0), entity.getExportType()),
										StringUtils.join(entityNames, ",")));
								// Children are skipped and the result is not added to the ID
								// mapping, but the feature is still queued for local deletion
								// below.
								entitySkipped = true;
							}
							check4AdditionalServerErrors(ctx, list.get(0).getID(), resultIds);
							if (!entitySkipped) {
								// Records local-to-server IDs so that children exported next can
								// have their foreign keys rewritten.
								extendFeatureIdsMapping(entity.getExportTable(), resultIds);
								photoExportHandler.addPhotos2MoveAfterInsert(entity, list, resultIds);
							}
							addFeature4Deletion4PendingTransaction(entity, f);
						} else if (entity.getExportType() == ExchangeClient.INSERT)
							entitySkipped = true; // Kein Insert: Kindentitäten werden nicht exportiert
					}

					// Update
					if (dml != null && hasExportType(entity.getExportType(), ExchangeClient.UPDATE) && dml.equals(ExchangeClient.UPDATE)) {
						// lastSyncTime is passed only when the entity asks for a server-side
						// change check, otherwise null. Results are handled as for inserts, but no
						// ID mapping is recorded.
						final Map<String, String> resultIds = mfp
								.uploadFeatures(transId, list, ExchangeHelper.FEATURE_UPDATE, Arrays.asList(entity.getExportTableAtts2Ignore()),
										getAppVersion(ctx), entity.isCheckForChangesOnServer() ? lastSyncTime : null);
						helper.checkUpdates(list, resultIds, entity.getEntityName(), Collections.EMPTY_MAP, ctx);
						if (StringUtils.equals(resultIds.get(list.get(0).getID()), "not found")) {				 // Parenttabelle ist evtl.
																																												 // nicht synchronisiert worden
							final List<String> entityNames = new ArrayList<String>();
							for (final ExportEntity child : entity.getChildEntities())
								if (!entityNames.contains(child.getEntityName()))
									entityNames.add(child.getEntityName());
							Logger.info(ctx.getString(R.string.featureNotFoundChildrenSkipped, entity.getEntityName(),
									getEntityFeatureInfo(list.get(0), entity.getExportType()), StringUtils.join(entityNames, ",")));
							entitySkipped = true;
						} else
							photoExportHandler.addPhotos2MoveAfterUpdate(entity, list, resultIds);
						check4AdditionalServerErrors(ctx, list.get(0).getID(), resultIds);
						addFeature4Deletion4PendingTransaction(entity, f);
					}

					// Children go out in the same transaction, after the parent's insert or update
					// so that its mapped ID exists; the child query uses the parent's local ID.
					if (!entitySkipped)
						for (final ExportEntity child : entity.getChildEntities()) {
							final List<Feature> childFeatures = retrieveChildFeaturesToExport(ctx, child,
									Integer.parseInt(FeatureAttributes.getLocalId(f)), dialog,
									cancel);
							if (!childFeatures.isEmpty())
								exportEntity(ctx, child, childFeatures, transId, lastSyncTime, dialog, cancel);
						}

					// The parent's delete is sent only after its children have been exported in
					// the same transaction.
					if (dml != null && hasExportType(entity.getExportType(), ExchangeClient.DELETE) && dml.equals(ExchangeClient.DELETE)) { // Delete
						final Map<String, String> resultIds = mfp.uploadFeatures(transId, list, ExchangeHelper.FEATURE_DELETE,
								Arrays.asList(entity.getExportTableAtts2Ignore()), getAppVersion(ctx),
								entity.isCheckForChangesOnServer() ? lastSyncTime : null);
						helper.checkDeletes(list, resultIds, entity.getEntityName(), Collections.EMPTY_MAP, ctx);
						addFeature4Deletion4PendingTransaction(entity, f);
					}

					// Photos are checked before the commit, deletion IDs are promoted only after
					// the commit succeeds, and photos move last; transId is reset so the next
					// feature opens a new transaction.
					if (manageOwnTransaction) {
						photoExportHandler.checkPhotosExists(PhotoCache.getPhotoDir(ctx, appConstants.getNonSynchronizedPath(), appConstants.getCacheKey()));
						mfp.commitTransaction(transId);
						markAllPendingTransactionFeaturesForDeletion();
						photoExportHandler.movePhotos2ExportFolder();
						transId = null;
					}
				} catch (final Throwable t) {
					// Server logs are fetched before the rollback. A nested call that shares a
					// parent's transaction rethrows at once, leaving rollback and clean-up to the
					// owning call. If the owner's rollback itself fails, that failure is thrown
					// instead of the export error.
					final de.garverex.android.exchange.ExchangeException ex = createExportException(ctx, entity, f, t);
					retrieveServerLogs(entity, transId, helper);
					if (manageOwnTransaction)
						try {
							mfp.rollbackTransaction(transId);
						} catch (final Throwable tt) {
							Logger.warn("Error rolling back transaction for '" + entity.getEntityName() + "'.");
							throw tt;
						}
					else
						throw ex;
					// Photo tasks and pending deletion IDs of the failed transaction are
					// discarded; with continueOnError the loop goes on with the next feature in a
					// fresh transaction.
					photoExportHandler.clearPhoto2MoveTasks();
					clearAllPendingTransactionFeaturesFromDeletionList();
					if (continueOnError)
						transId = null;
					else
						throw ex;
				}
			}
		} else { // Single Entity
			// Without child entities, all features of the entity travel as up to three batches
			// (inserts, updates, deletes) in one transaction.
			boolean manageOwnTransaction = false;
			if (transId == null) { // Wenn der Parameter NULL ist, kümmert sich dieser Aufruf um seine eigene Transaktion
				transId = mfp.addTransaction();
				info(ctx, appConstants.getSurveyId(), ctx.getString(R.string.exportDatasetsProgress, entity.getEntityName(), features.size()), -1,
						-1);
				Logger.info("Exporting " + entity.getEntityName() + " (datasets: " + features.size() + ", operation: "
						+ getExportTypeText(entity.getExportType()) + ")");
				manageOwnTransaction = true;
			}

			try {
				// Insert
				if (hasExportType(entity.getExportType(), ExchangeClient.INSERT)) {
					// Collects only features whose pending operation is insert, rewriting their
					// foreign keys first.
					final List<Feature> list = new ArrayList<Feature>();
					for (final Feature f : features) {
						final Integer dml = ExchangeHelper.getDMLOperation(f);
						if (dml != null && dml.equals(ExchangeClient.INSERT)) {
							updateForeignKeyAttributes(entity, f);
							list.add(f);
						}
					}
					if (!list.isEmpty()) {
						adjustFeatureBeforeInsert(ExchangeClient.INSERT, list, entity.getExportTable());
						final Map<String, String> resultIds = mfp.insertFeatures(transId, list, entity.getExportTablePkSequence(),
								Arrays.asList(entity.getExportTableAtts2Ignore()), getAppVersion(ctx));
						helper.checkInserts(list, resultIds, entity.getEntityName(), Collections.EMPTY_MAP, ctx);
						final List<Feature> insertedFeatures = new ArrayList<Feature>(list);
						for (final Feature f : list) {
							if (resultIds.containsKey(f.getID()) && StringUtils.equals(resultIds.get(f.getID()), "not found")) { // Parenttabelle
																																																						// ist evtl.
																																																						// nicht
																																																						// synchronisiert
																																																						// worden
								insertedFeatures.remove(f);
								// Not-found entries are removed so that extendFeatureIdsMapping,
								// which parses each value as an int, sees only server IDs.
								resultIds.remove(f.getID());
								Logger.info(ctx.getString(R.string.featureNotFound, entity.getEntityName(), getEntityFeatureInfo(f,
										entity.getExportType())));
							}
							check4AdditionalServerErrors(ctx, f.getID(), resultIds);
						}
						// Mapping and photo moves are skipped when every feature was reported not
						// found; the whole batch, including those features, is still queued for
						// local deletion.
						if (!resultIds.isEmpty()) {
							extendFeatureIdsMapping(entity.getExportTable(), resultIds);
							photoExportHandler.addPhotos2MoveAfterInsert(entity, list, resultIds);
						}
						addFeature4Deletion4PendingTransaction(entity, list);
					}
				}

				// Update
				if (hasExportType(entity.getExportType(), ExchangeClient.UPDATE)) {
					final List<Feature> list = new ArrayList<Feature>();
					for (final Feature f : features) {
						final Integer dml = ExchangeHelper.getDMLOperation(f);
						if (dml != null && dml.equals(ExchangeClient.UPDATE))
							list.add(f);
					}
					if (!list.isEmpty()) {
						final Map<String, String> resultIds = mfp.uploadFeatures(transId, list, ExchangeHelper.FEATURE_UPDATE,
								Arrays.asList(entity.getExportTableAtts2Ignore()), getAppVersion(ctx),
								entity.isCheckForChangesOnServer() ? lastSyncTime : null);
						helper.checkUpdates(list, resultIds, entity.getEntityName(), Collections.EMPTY_MAP, ctx);
						// Not-found updates are only logged; the others get their photos queued
						// one feature at a time.
						for (final Feature f : list) {
							if (resultIds.containsKey(f.getID()) && StringUtils.equals(resultIds.get(f.getID()), "not found")) { // Dataset
																																																						 // ist
																																																						 // evtl.
																																																						 // nicht
																																																						 // synchronisiert
																																																						 // worden
								Logger.info(ctx.getString(R.string.featureNotFound, entity.getEntityName(), getEntityFeatureInfo(f,
										entity.getExportType())));
							} else
								photoExportHandler.addPhotos2MoveAfterUpdate(entity, Arrays.asList(f), resultIds);
							check4AdditionalServerErrors(ctx, f.getID(), resultIds);
						}
						addFeature4Deletion4PendingTransaction(entity, list);
					}
				}

				// Delete
				if (hasExportType(entity.getExportType(), ExchangeClient.DELETE)) {
					// Delete batch: collects features whose pending operation is delete and queues
					// them for local deletion once the server has checked them.
					final List<Feature> list = new ArrayList<Feature>();
					for (final Feature f : features) {
						final Integer dml = ExchangeHelper.getDMLOperation(f);
						if (dml != null && dml.equals(ExchangeClient.DELETE))
							list.add(f);
					}
					if (!list.isEmpty()) {
						final Map<String, String> resultIds = mfp.uploadFeatures(transId, list, ExchangeHelper.FEATURE_DELETE,
								Arrays.asList(entity.getExportTableAtts2Ignore()), getAppVersion(ctx),
								entity.isCheckForChangesOnServer() ? lastSyncTime : null);
						helper.checkDeletes(list, resultIds, entity.getEntityName(), Collections.EMPTY_MAP, ctx);
						addFeature4Deletion4PendingTransaction(entity, list);
					}
				}

				// Same commit order as the per-feature path: photo check, commit, promote deletion
				// IDs, move photos.
				if (manageOwnTransaction) {
					photoExportHandler.checkPhotosExists(PhotoCache.getPhotoDir(ctx, appConstants.getNonSynchronizedPath(), appConstants.getCacheKey()));
					mfp.commitTransaction(transId);
					markAllPendingTransactionFeaturesForDeletion();
					photoExportHandler.movePhotos2ExportFolder();
				}
			} catch (final Throwable t) {
				final de.garverex.android.exchange.ExchangeException ex = createExportException(ctx, entity, null, t);
				retrieveServerLogs(entity, transId, helper);
				if (manageOwnTransaction)
					try {
						mfp.rollbackTransaction(transId);
					} catch (final Throwable tt) {
						Logger.warn("Error rolling back transaction for '" + entity.getEntityName() + "'.");
						throw tt;
					}
				else
					throw ex;
				// There is no next batch here, so with continueOnError the method simply returns
				// after the clean-up.
				photoExportHandler.clearPhoto2MoveTasks();
				clearAllPendingTransactionFeaturesFromDeletionList();
				if (!continueOnError)
					throw ex;
			}
		}
	}

	/**
	 * Validates child definitions, then exports each root entity in list order. With
	 * continueOnError a failing entity is skipped unless its message reports insufficient rights.
	 * FID logging runs only when the loop ends without cancellation or a thrown error.
	 */
	@SneakyThrows
	public void export(final Context ctx, final Long lastSyncTime, final ProgressDialog dialog,
			final CancelToken cancel) {
		checkChildEntitiesAllowed();

		for (final ExportEntity n : exportEntities)
			try {
				final List<Feature> list = retrieveRootFeaturesToExport(ctx, n, dialog, cancel);
				if (cancel.isCancelled())
					return;
				exportEntity(ctx, n, list, null, lastSyncTime, dialog, cancel);
			} catch (final Throwable t) {
				final de.garverex.android.exchange.ExchangeException ex = createExportException(ctx, n, null, t);
				if (continueOnError && !hasInsufficientRights(ex))
					continue;
				throw ex;
			}

		photoExportHandler.doFIDLogging();
	}

	/**
	 * Each key and value is parsed as an int, local ID to server ID; e.g. {"17":"4021"} maps 17 to
	 * 4021 for the table. A later entry for the same local ID overwrites the earlier one.
	 */
	protected void extendFeatureIdsMapping(final String tbl, final Map<String, String> resultIds) {
		Map<Integer, Integer> idMapping = featureIdMapping.get(tbl);
		if (idMapping == null) {
			idMapping = new HashMap<Integer, Integer>();
			featureIdMapping.put(tbl, idMapping);
		}
		for (final String s : resultIds.keySet()) {
			final String id = resultIds.get(s);
			idMapping.put(Integer.parseInt(s), Integer.parseInt(id));
		}
	}

	/**
	 * Erzeugt einen String, durch den bzw. die ausreichend genau beschrieben ist, zu welchem Feature eine Nachricht zuzuordnen
	 * ist. Diese Information wird z.B. für die Protokollierung verwendet.
	 * Diese Methode kann ggf. von Subklassen überladen werden, um z.B. definierte Attribte des Features anzugeben.
	 */
	protected String getEntityFeatureInfo(final Feature feature, final int operation) {
		// Gives e.g. "id: 17"; this default ignores the operation.
		return feature != null ? String.format("id: %s", feature.getID()) : "unknown (null)";
	}

	/**
	 * Returns the live list, not a copy.
	 */
	protected List<ExportEntity> getExportEntities() {
		return exportEntities;
	}

	/**
	 * Returns a copy, so callers cannot change the recorded list.
	 */
	public List<Exception> getExportExceptions() {
		return new ArrayList<Exception>(exportExceptions);
	}

	String getExtendedId(final String id) {
		return id + ID_EXTENSION;
	}

	protected ExchangeClient getMfp() {
		return mfp;
	}

	public PhotoExportManager getPhotoExportHandler() {
		return photoExportHandler;
	}

	public boolean hasExportExceptions() {
		return !exportExceptions.isEmpty();
	}

	/**
	 * -1 acts as a wildcard on either side: (-1, INSERT) and (INSERT, -1) are true; otherwise the
	 * two values must be equal. No bit masking is done.
	 */
	public boolean hasExportType(final int exportTypeBit, final int operation) {
		return ((exportTypeBit == -1) || (operation == -1) || (exportTypeBit == operation));
	}

	/**
	 * Obtains the status manager on the first call and reuses it. Arguments are passed total
	 * first, then progress; callers pass -1 for both when reporting a whole batch.
	 */
	protected void info(final Context ctx, final int actionResId, final String msg, final int progress,
			final int total) {
		if (syncStatusManager == null)
			syncStatusManager = de.garverex.android.util.SyncStatusManager.Companion.obtain(ctx);
		syncStatusManager.updateProgress(actionResId, msg, total, progress);
	}

	public boolean isContinueOnError() {
		return continueOnError;
	}

	public boolean isMoveExportedFiles() {
		return photoExportHandler.isMoveExportedFiles();
	}

	/**
	 * Merges each table's IDs from the transaction cache into featureIds2Delete, keeping IDs from
	 * earlier commits, then empties the cache; called only after a successful commit.
	 */
	private void markAllPendingTransactionFeaturesForDeletion() {
		for (final String tbl : featureIds2DeleteTransactionCache.keySet()) {
			Set<String> featureIds2DeleteFromTable = featureIds2Delete.get(tbl); // Auf früher vermerkte Feature IDs zugreifen
			if (featureIds2DeleteFromTable == null) {
				featureIds2DeleteFromTable = new HashSet<String>();
				featureIds2Delete.put(tbl, featureIds2DeleteFromTable);
			}
			featureIds2DeleteFromTable.addAll(featureIds2DeleteTransactionCache.get(tbl));
		}
		featureIds2DeleteTransactionCache.clear();
	}

	public boolean removeEntity(final ExportEntity exportEntity) {
		return exportEntities.remove(exportEntity);
	}

	/**
	 * Builds a query for the children of one parent row; e.g. filter "a = 1", fk attribute "pid",
	 * parent 42 and type 2 give "a = 1 and pid = 42 and _extid is null". Type 1 asks for _extid is
	 * not null and type 3 for rows with both _extid and _deleted set. Any other type adds no such
	 * condition. For every type but 1 and 2, includeTombstones is set and null is passed instead
	 * of Boolean.FALSE.
	 */
	protected List<Feature> retrieveChildFeaturesToExport(final Context ctx, final ExportEntity entity,
			final int parentId, final ProgressDialog dialog, final CancelToken cancel) {
		String filter = "";
		boolean includeTombstones = false;
		if (StringUtils.isNotBlank(entity.getExportFilter()))
			filter += (entity.getExportFilter() + " and ");
		filter += (entity.getParentTableFkAtt() + " = " + parentId);
		if (entity.getExportType() == 2)
			filter += " and _extid is null";
		else if (entity.getExportType() == 1)
			filter += " and _extid is not null";
		else {
			if (entity.getExportType() == 3)
				filter += " and _extid is not null and _deleted is not null";
			else if (!hasExportType(entity.getExportType(), -1))
				throw new IllegalArgumentException("Should never reach here. ExportEntity has invalid export type.");
			includeTombstones = true;
		}

		FeatureIterator iter = null;
		final List<Feature> features = new ArrayList<Feature>();
		try {
			iter = lfp.queryFeaturesWithOptions(ctx, entity.getExportTable(), entity.getExportTableAtts(),
					filter,
					includeTombstones ? null : Boolean.FALSE, null);
			while (iter.hasNext()) {
				final Feature f = iter.next();
				features.add(f);
			}
		} finally {
			// Close errors are swallowed so they cannot replace the query's own exception or
			// discard the result.
			if (iter != null)
				try {
					iter.close();
				} catch (final Throwable t) {
				}
		}

		return features;
	}

	/**
	 * Returns null when the table has had no inserts yet or the ID was not inserted in this run.
	 */
	protected Integer retrieveMappedId(final String tbl, final Integer oldId) {
		final Map<Integer, Integer> mapping = featureIdMapping.get(tbl);
		if (mapping != null)
			return mapping.get(oldId);
		return null;
	}

	/**
	 * Holt alle Daten der übergebenen {@link ExportEntity}, die in der lokalen Datbank bearbeitet wurden und zum Export in der
	 * Foreign-Datenbank aufbereitet und annotiert wurden.
	 */
	@SuppressWarnings("unchecked")
	@SneakyThrows
	protected List<Feature> retrieveRootFeaturesToExport(final Context ctx, final ExportEntity entity,
			final ProgressDialog dialog, final CancelToken cancel) {
		// A cancelled run yields an empty list, which exportEntity is then never called with.
		if (cancel.isCancelled())
			return Collections.EMPTY_LIST;

		final List<Feature> features = new ArrayList<Feature>();
		final Set<Integer> dependentFeatureIds = new HashSet<Integer>();
		final de.garverex.android.exchange.ExchangeHelper helper = new de.garverex.android.exchange.ExchangeHelper();

		// Insert oder Delete von Kindentitäten erzwingt Update der Rootentität
		if (entity.getExportType() == ExchangeClient.UPDATE) { // Update
			// For an UPDATE entity, children's pending rows are gathered first by recursion; their
			// parent IDs name parents that must be sent even if unchanged.
			for (final ExportEntity child : entity.getChildEntities()) {
				for (final Feature f : retrieveRootFeaturesToExport(ctx, child, dialog, cancel)) {
					final Integer pid = (Integer) f.getAttribute(child.getParentTableFkAtt());
					if (pid != null)
						dependentFeatureIds.add(pid);
				}
			}
		}

		final String filter = StringUtils.isNotBlank(entity.getExportFilter()) ? entity.getExportFilter() + " and " : "";
		// New rows have no _extid and no _deleted; updates have _extid and _modified but no
		// _deleted; deletes are any row with _extid. Under type -1 all three queries run, e.g.
		// filter "a = 1" gives "a = 1 and _extid is null and _deleted is null" for inserts.
		final int[] operations = new int[]{ExchangeClient.INSERT, ExchangeClient.UPDATE, ExchangeClient.DELETE};

		for (final int op : operations)
			if (hasExportType(entity.getExportType(), op)) {
				FeatureIterator iter = null;
				try {
					if (op == ExchangeClient.INSERT) {
						iter = lfp.queryFeatures(ctx, entity.getExportTable(), entity.getExportTableAtts(),
								filter + "_extid is null and _deleted is null", null);
					} else if (op == ExchangeClient.UPDATE) {
						iter = lfp.queryFeatures(ctx, entity.getExportTable(), entity.getExportTableAtts(),
								filter + "_extid is not null and _modified is not null and _deleted is null", null);
					} else if (op == ExchangeClient.DELETE) {
						iter = lfp.queryFeaturesWithOptions(ctx, entity.getExportTable(), entity.getExportTableAtts(),
								filter + "_extid is not null", null, null);
					} else
						throw new de.garverex.android.exchange.ExchangeException(String.format("Ungültiger Exporttyp '%s'.", op));

					while (iter.hasNext()) {
						final Feature f = iter.next();
						features.add(f);
						// A parent already selected by a query needs no extra fetch below.
						dependentFeatureIds.remove(Integer.parseInt(FeatureAttributes.getLocalId(f)));
					}
				} finally {
					if (iter != null)
						try {
							iter.close();
						} catch (final Throwable t) {
						}
				}
			}

		for (final Integer i : dependentFeatureIds) { // noch fehlende Abhängigkeiten befüllen (jeweils mit Update)
			final Feature f = lfp.getFeatureById(ctx, entity.getExportTable(), entity.getExportTableAtts(), i);
			// A missing parent row aborts with an ExchangeException; a fetched parent is added
			// only when its pending operation is none or update.
			if (f == null)
				throw new de.garverex.android.exchange.ExchangeException(String.format(
						"Datensatz der Tabelle '%s' mit der ID '%s' sollte existieren, wurde aber in der lokalen Datenbank nicht gefunden.",
						entity.getExportTable(), i));
			final Integer dml = ExchangeHelper.getDMLOperation(f);
			if (dml == null || dml == ExchangeClient.UPDATE)
				features.add(f);
		}

		return features;
	}

	/**
	 * Passed on to the photo handler so that uploads follow the same error policy.
	 */
	public void setContinueOnError(final boolean continueOnError) {
		this.continueOnError = continueOnError;
		photoExportHandler.setContinueOnError(continueOnError);
	}

	public void setMoveExportedFiles(final boolean moveExportedFiles) {
		photoExportHandler.setMoveExportedFiles(moveExportedFiles);
	}

	/**
	 * e.g. attribute value 17 with mapping 17→4021 for the parent table becomes 4021; with no
	 * mapping the value stays unchanged.
	 */
	private void setForeignKeyAttribute(final Feature feature, final String exportTable, final String tableFkAtt) {
		final Integer parentId = (Integer) feature.getAttribute(tableFkAtt);
		if (parentId != null) {
			final Integer extentedId = retrieveMappedId(exportTable, parentId);
			if (extentedId != null)
				feature.setAttribute(tableFkAtt, extentedId);
		}
	}

	/**
	 * Rewrites the main parent key first, then each extra parent table to attribute pair from
	 * getExtendedParentTables.
	 */
	private void updateForeignKeyAttributes(final ExportEntity entity, final Feature feature) {
		if (StringUtils.isNotBlank(entity.getParentExportTable()))
			setForeignKeyAttribute(feature, entity.getParentExportTable(), entity.getParentTableFkAtt());

		if (entity.getExtendedParentTables() != null && !entity.getExtendedParentTables().isEmpty())
			for (final Entry<String, String> entryExtensionParentTable : entity.getExtendedParentTables().entrySet())
				setForeignKeyAttribute(feature, entryExtensionParentTable.getKey(), entryExtensionParentTable.getValue());
	}

	/**
	 * Returns the uploaded files. When the handler's continueOnError is set and the message lacks
	 * the rights phrase, it returns null instead of throwing.
	 */
	public List<File> uploadExportedFiles(final ConnectionInfo connectionInfo, final ProgressDialog dlgProgress,
			final CancelToken cancel, final boolean saveAlways) throws de.garverex.android.exchange.ExchangeException {
		try {
			return photoExportHandler.uploadExportedFiles(connectionInfo, dlgProgress, cancel, getExportEntities(), saveAlways);
		} catch (final de.garverex.android.exchange.ExchangeException ex) {
			if (photoExportHandler.isContinueOnError() && !ex.getMessage().contains(INSUFFICIENT_RIGHTS))
				return null;
			throw ex;
		}
	}

	/**
	 * Names the numeric export type codes for log lines; only 2, 1, 3 and -1 have names.
	 */
	private String getExportTypeText(final int exportType) {
		if (exportType == 2)
			return "insert";
		if (exportType == 1)
			return "update";
		if (exportType == 3)
			return "delete";
		if (exportType == -1)
			return "any";
		return "unknown";
	}

	/**
	 * The version code is read once and passed as a string to each insert and upload call.
	 */
	private String getAppVersion(final Context ctx) {
		if (appVersion == null)
			appVersion = String.valueOf(AppVersions.getVersionCode(ctx));
		return appVersion;
	}

	/**
	 * A failure here is only warned about, so the original export error still reaches the caller.
	 */
	private void retrieveServerLogs(final ExportEntity entity, final Integer transId, final de.garverex.android.exchange.ExchangeHelper helper) {
		try {
			helper.addLatestServerLogs(mfp, transId);
		} catch (final Exception ee) {
			Logger.warn("Could not get server log for '" + entity.getEntityName() + "'.");
		}
	}

	/**
	 * Logs the rights phrase when it is found; a null message counts as no match.
	 */
	private boolean hasInsufficientRights(final de.garverex.android.exchange.ExchangeException ex) {
		final boolean result = (ex.getMessage() != null && ex.getMessage().contains(INSUFFICIENT_RIGHTS));
		if (result)
			Logger.info(INSUFFICIENT_RIGHTS);
		return result;
	}
}
