/*
 * Shows one survey point feature in a form and writes the user's changes to its number, location
 * code, height system and remark back onto the feature. onCreateView inflates the binding and
 * wires the buttons, onFeatureChanged fills the fields from the feature's attributes, and
 * onFeatureChosen enables or hides the controls depending on whether the view model calls the
 * feature editable. When the host calls onFeatureRefresh, saveFeature compares the form with the
 * stored attributes and sets them only if something differs. Code selection runs through
 * FeatureCodeDialog, which reports back through onSelect, and the binding is only valid between
 * onCreateView and onDestroyView.
 */
package de.garverex.android.map.ui.survey

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.view.updatePaddingRelative
import androidx.fragment.app.activityViewModels
import app.attachment.MapFeatureFragment
import app.config.AppConstants
import app.render.SurveyRenderer
import app.survey.FeatureCodeDialog
import app.survey.SurveyManager
import viewmodel.SurveyDataViewModel
import app.ui2.UiHelper
import app.util.DateFormats
import app.util.ScaleUtil
import de.garverex.android.R
import de.garverex.android.databinding.SurveyEditBinding
import de.garverex.android.feature.Feature
import app.spinner.SpinnerItem
import app.spinner.SpinnerHelper
import java.util.Date

/**
 * A single survey point can be edited: Number, location code, height system and remark
 * can be changed. Other attributes are read-only.
 */
class SurveyEditFragment : MapFeatureFragment(), FeatureCodeDialog.CodeSelectionListener {

   companion object {
      /**
       * With a null bundle the fragment is left without arguments.
       */
      fun newInstance(bundle: Bundle? = null): SurveyEditFragment {
         val fragment = SurveyEditFragment()
         if (bundle != null) {
            fragment.arguments = bundle
         }
         return fragment
      }
   }

   private var _binding: SurveyEditBinding? = null
   /**
    * Throws if used before onCreateView or after onDestroyView, so every callback that touches
    * views must run while the view exists.
    */
   private val binding get() = _binding!!
   private val viewModel: SurveyDataViewModel by activityViewModels()
   private var autoLoad = true

   override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View {

      // The view built by the superclass is not used; this fragment returns its own binding root.
      super.onCreateView(inflater, container, savedInstanceState)
      _binding = SurveyEditBinding.inflate(inflater, container, false)

      binding.map.apply {
         updatePaddingRelative(bottom = 0)
      }
      binding.vSurveyLocation.isVisible = false
      // The copy button stays hidden until the number field is unlocked for editing.
      binding.btnCopySurveyNumber.apply {
         isVisible = false
         setOnClickListener {
            // Only shows the next number as a toast and stores nothing; a null or blank field, or
            // a null next number, shows nothing.
            val num = binding.tfSurveyNumber.text?.toString()
            if (num != null && !num.isBlank()) {
               val nextNum = SurveyManager.nextSurveyNumber(num)
               if (nextNum != null) {
                  Toast.makeText(requireContext(), nextNum, Toast.LENGTH_LONG).show()
               }
            }
         }
      }
      binding.btnEditSurveyNumber.setOnClickListener { view ->
         // enable field for editing
         binding.tfSurveyNumber.isEnabled = true
         binding.btnCopySurveyNumber.apply {
            isVisible = true
         }
         // Hiding the edit button means the field can be unlocked only once per view.
         view.isVisible = false
         UiHelper.showKeyboard(requireActivity(), binding.tfSurveyNumber)
      }
      binding.btnSelectCode.setOnClickListener {
         showCodesDialog()
      }
      binding.btnEditLocation.setOnClickListener {
         // Passing null clears both the code and its detail text.
         updateLocation(SurveyManager(), null)
      }

      // The prompt becomes the first spinner entry, which is why saveFeature treats position 0 as
      // no selection.
      SpinnerHelper.populateSpinner(
         requireContext(),
         binding.spHeightSystemId,
         SurveyManager.loadHeightSystems(requireContext()),
         resources.getString(R.string.select_promt),
         false,
         -1,
          R.layout.spinner_layout
         )

      return binding.root
   }

   /**
    * Null and blank values count as equal, with blank meaning only characters up to ' ' after
    * trimming. So null vs "  " gives false and "" vs "A" gives true, while non-blank values are
    * compared untrimmed, so "A" vs "A " gives true.
    */
   private fun isValueChanged(val1: String?, val2: String?): Boolean {
      if (val1 == null && val2 == null) {
         return false
      }
      else if ((val1 == null || val1.trim { it <= ' ' }.isEmpty()) && (val2 == null || val2.trim { it <= ' ' }.isEmpty())) {
         return false
      }
      else if (val1 == null || val1.trim { it <= ' ' }.isEmpty()
                  || val2 == null || val2.trim { it <= ' ' }.isEmpty()) {
         return true
      }
      return (val1 != val2)
   }

   private fun saveFeature(feature: Feature?) {
      val surveyCode = binding.tfLocation.text.toString()
      val surveyRemark = binding.tfRemark.text.toString()
      val surveyNumber = binding.tfSurveyNumber.text.toString()
      val heightSystemObj = binding.spHeightSystemId.selectedItem
      // Null at position 0, or when the chosen item carries the NO_SELECTION_ID or PROMPT_ID
      // marker; otherwise the item's id.
      val heightSystemId =
         if (heightSystemObj != null &&
                  binding.spHeightSystemId.selectedItemPosition > 0) {
            val item = binding.spHeightSystemId.selectedItem as SpinnerItem
            if (item.getItemId() == SpinnerHelper.NO_SELECTION_ID
                     || item.getItemId() == SpinnerHelper.PROMPT_ID) null else item.getItemId()
         }
         else null
      // Only persisted, editable features are saved, and the activity result is set to canceled
      // whether or not anything changes.
      if (viewModel.isPersisted(feature) && viewModel.isEditable(feature)) {
         requireActivity().setResult(Activity.RESULT_CANCELED)
         if (feature?.getID() != null) {
            var modified = false
            // Once modified is true, the later checks short-circuit and skip their comparisons.
            if (isValueChanged(feature.getString("nummer"), surveyNumber)) {
               modified = true
               if (binding.tfSurveyNumber.isEnabled()) {
                  // The stored counter advances only when the user unlocked the number field, not
                  // when the same value is saved unchanged.
                  SurveyManager.advanceSurveyNumber(requireContext(), surveyNumber)
               }
            }
            if (modified || isValueChanged(feature.getString("code"), surveyCode)) {
               modified = true
            }
            if (modified || isValueChanged(feature.getString("bemerkung"), surveyRemark)) {
               modified = true
            }
            if (modified
                     || isValueChanged(feature.getString("id_hoehensystem"),
                           if (heightSystemId != null) "$heightSystemId" else null)) {
               modified = true
            }
            // All four attributes are written together even if only one differed, then the
            // renderer's cache for the survey type is cleared.
            if (modified) {
               // apply user input to the feature
               feature.setAttribute("nummer", surveyNumber)
               feature.setAttribute("code", surveyCode)
               feature.setAttribute("id_hoehensystem", heightSystemId)
               feature.setAttribute("bemerkung", surveyRemark)
               SurveyRenderer.clearType(viewModel.getSurveyType())
            }
         }
         else {
            UiHelper.showShortToastText(requireContext(), "id is missing")
         }
      }
   }

   /**
    * Puts a placeholder into empty text views and dims them. The view's tag holds the resource
    * name of a companion view, which is disabled and dimmed too.
    */
   private fun markEmptyFields(vararg tvs: TextView) {
      for (tv in tvs) {
         val value = tv.text
         if (value.isEmpty()) {
            tv.text = getString(R.string.edit_value_missing)
            tv.setAlpha(0.5F)
            val vid = resources.getIdentifier(tv.getTag().toString(), "id",
                     requireActivity().packageName)
            if (vid > 0) {
               // Throws if the tag names an id that is not inside this layout.
               val v = binding.root.findViewById<View>(vid)!!
               v.isEnabled = false
               v.alpha = 0.5F
            }
         }
      }
   }

   /**
    * Same tag lookup as markEmptyFields, but empty views and their companions are removed from the
    * layout.
    */
   private fun hideEmptyFields(vararg tvs: TextView) {
      for (tv in tvs) {
         val value = tv.text
         if (value.isEmpty()) {
            tv.visibility = View.GONE
            val vid = resources.getIdentifier("" + tv.tag, "id", requireActivity().packageName)
            if (vid > 0) {
               binding.root.findViewById<View>(vid)!!.visibility = View.GONE
            }
         }
      }
   }

   private fun updateLocation(sm: SurveyManager, code: String?) {
      binding.tfLocation.text = code
      // The details combine the code's value and category name through the codes_syntax format
      // string.
      binding.tfLocationDetails.text = if (code == null || code.isEmpty()) "" else getString(R.string.codes_syntax,
               sm.getValueForCode(requireContext(), code), sm.getCategoryNameForCode(requireContext(), code))
   }

   private fun showCodesDialog() {
      FeatureCodeDialog().apply {
         setSelectionListener(this@SurveyEditFragment)
         show(this@SurveyEditFragment.childFragmentManager, "survey.edit.codes")
      }
   }

   /**
    * Without a feature only the current project name is shown and the other fields keep their
    * contents.
    */
   override fun onFeatureChanged(feature: Feature?) {
      if (feature != null) {
         val sm = SurveyManager()
         binding.tfProjectName.text = sm.getProjectNameById(requireContext(),
                  feature.getAttribute("id_vm_projekt") as Int?)
         val surveyNumber = feature.getString("nummer")
         val surveyCode = feature.getString("code")
         binding.tfSurveyNumber.setText(surveyNumber)
         updateLocation(sm, surveyCode)
         SpinnerHelper.selectItem(binding.spHeightSystemId,
                  feature.getAttribute("id_hoehensystem") as Int?)
         // The origin name is appended after ", " only when both parts exist; with an empty date
         // the origin stands alone.
         val date = StringBuilder(ScaleUtil.formatDate(feature.getAttribute("date_created") as Date?))
         val origin = sm.getPositionTypeName(requireContext(), feature.getAttribute("id_vm_ursprung") as Int?)
         if (ScaleUtil.isNotBlank(origin)) {
            if (!date.isEmpty()) {
               date.append(", ")
            }
            date.append(origin)
         }
         binding.tfDateCreated.text = date
         binding.tfAccLonlat.text = ScaleUtil.formatDouble(feature.getAttribute("lage_genauigkeit_gps") as Double?)
         binding.tfAccHeight.text = ScaleUtil.formatDouble(feature.getAttribute("hoehen_genauigkeit_gps") as Double?)
         binding.tfHeight.text = ScaleUtil.formatFloat(feature.getAttribute("hoehe") as Float?)
         binding.tfRemark.text = feature.getString("bemerkung")
         binding.tvRemark.append(":")
         binding.tvAccuracy.append(":")
         binding.tfUserCreated.text = feature.getString("user_created")
         binding.tfDateCreatedTs.text = DateFormats.formatDateTime(feature.getAttribute("date_created") as Date?)
      }
      else {
         val sm = SurveyManager()
         binding.tfProjectName.text = sm.getCurrentProjectName(requireContext())
      }
      // Runs for both branches: the position accuracy field is hidden when empty, while the height
      // is marked as missing instead.
      hideEmptyFields(binding.tfAccLonlat)
      markEmptyFields(binding.tfHeight)
   }

   /**
    * A refresh is the point at which form edits are written to the feature.
    */
   override fun onFeatureRefresh(feature: Feature?) {
      saveFeature(feature)
   }

   override fun getFeatureLabel(feature: Feature?): String? {
      return null
   }

   override val mapView: AppConstants
      get() = SurveyManager.getDataStore()

   override fun getSelectedIconRes(): Int {
      return R.drawable.map_layer_type_survey_type
   }

   override fun getIconRes(): Int {
      return R.drawable.map_layer_survey
   }

   /**
    * Read-only features get every input disabled, and their action buttons are hidden as well.
    */
   override fun onFeatureChosen(feature: Feature?) {
      val canEdit = viewModel.isEditable(feature)
      with(binding) {
         btnEditSurveyNumber.isEnabled = canEdit
         btnCopySurveyNumber.isEnabled = canEdit
         tfLocation.apply {
            isClickable = canEdit
            isEnabled = canEdit
         }
         btnSelectCode.isEnabled = canEdit
         btnEditLocation.isEnabled = canEdit
         tfRemark.isEnabled = canEdit
         spHeightSystemId.isEnabled = canEdit
         if (canEdit) {
            UiHelper.setKeyboardHiddenOnStart(requireActivity())
         }
         else {
            btnEditSurveyNumber.isVisible = false
            btnCopySurveyNumber.isVisible = false
            btnSelectCode.isVisible = false
            btnEditLocation.isVisible = false
            // Removing the background and hint makes the spinner and remark read as plain text.
            spHeightSystemId.background = null
            tfRemark.hint = null
         }
      }
   }

   override fun onDestroyView() {
      super.onDestroyView()
      // Releasing the binding avoids holding the views after they are destroyed.
      _binding = null
   }

   override fun onSelect(code: String?, selected: Boolean) {
      // Blank codes are ignored, and the " - " entry clears the location code.
      if (code != null && code.trim { it <= ' ' }.isNotEmpty()) {
         updateLocation(SurveyManager(), if (" - " == code) null else code)
      }
   }
}
