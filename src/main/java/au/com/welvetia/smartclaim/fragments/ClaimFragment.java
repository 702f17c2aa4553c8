package au.com.welvetia.smartclaim.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.welvetia.smartclaim.FastTrackActivity;
import au.com.welvetia.smartclaim.R;
import au.com.welvetia.smartclaim.interfaces.Checkable;
import au.com.welvetia.smartclaim.interfaces.FragmentCallbacks;
import au.com.welvetia.smartclaim.interfaces.HasTitle;
import au.com.welvetia.smartclaim.model.ClaimItem;
import au.com.welvetia.smartclaim.model.MembershipData;
import au.com.welvetia.smartclaim.model.OptionalInformation;
import au.com.welvetia.smartclaim.model.SubmissionData;
import au.com.welvetia.smartclaim.model.ValidationError;
import au.com.welvetia.smartclaim.util.L;
import au.com.welvetia.smartclaim.util.SimpleAnimatorListener;
import au.com.welvetia.smartclaim.util.StringHelper;
import au.com.welvetia.smartclaim.util.ViewHelper;
import au.com.welvetia.smartclaim.views.PhotoItem;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.List;

/**
 * Primary fragment for editing all fields in a FastTrack form.
 */
public final class ClaimFragment extends SherlockFragment implements HasTitle,
		View.OnFocusChangeListener, View.OnClickListener, Checkable.OnCheckedChangeListener,
		PreviousValueFragment.OnValueChosenListener,
		DateFragment.OnDateSetListener,
		AccidentTypeFragment.OnAccidentValueListener {

	/**
	 * The tag associated with this fragment.
	 */
	public static final String FRAGMENT_TAG = "ClaimFragment";

	/**
	 * The animation length, in milliseconds. Used to animate changes to layout.
	 */
	private static final long ANIMATION_DURATION = 500;
	/**
	 * Whether to use fancy stuff (API 11 and above).
	 */
	private static final boolean ANIMATION_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/**
	 * An interface used to provide useful callbacks to the attached Activity.
	 */
	private FragmentCallbacks callbacks = FragmentCallbacks.NOTHING;

	/**
	 * Whether the user wants the member details to be forced expanded.
	 */
	private boolean forceExpand;

	/**
	 * The layout element which contains all claim items.
	 */
	private ViewGroup claimItems;

	/**
	 * The layout element which contains all photo items.
	 */
	private ViewGroup photoItems;

	/**
	 * Access to the form data.
	 */
	private SubmissionData data;

	/**
	 * The point the user has last scrolled to, as a fraction of the scroll
	 * content's height.
	 */
	private float scrollPosition;

	/**
	 * Whether the fragment has not been laid out yet (important for scroll
	 * position and animations).
	 */
	private boolean isFirstLayout = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			// Defaults apply when no state was saved.
			this.forceExpand = savedInstanceState.getBoolean("forceExpand",
					false);
			this.scrollPosition = savedInstanceState.getFloat("scrollPos", 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The position is refreshed from the live view before saving, since the user may have
		// scrolled since the last save.
		saveScrollPosition();

		outState.putBoolean("forceExpand", forceExpand);
		outState.putFloat("scrollPos", scrollPosition);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.title_claim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager adds it to the container.
		return inflater.inflate(R.layout.fragment_claim, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// These editable views save their values when they lose focus.
		ViewHelper.setFocusListener(view, this, R.id.account_name,
				R.id.account_number, R.id.bsb);

		// All touchable components are routed through onClick.
		ViewHelper.setClickListener(view, this, R.id.membership,
				R.id.add_claim, R.id.add_photo, R.id.submit,
				R.id.lbl_account_name, R.id.lbl_account_number, R.id.lbl_bsb,
				R.id.lbl_accident_prompt, R.id.lbl_bank_prompt,
				R.id.lbl_accident_date, R.id.accident_date,
				R.id.lbl_accident_type, R.id.accident_type);

		//For adding and removing claim items
		claimItems = (ViewGroup) view.findViewById(R.id.claim_items);

		//For adding and removing photos when we return from the photo capture fragment
		photoItems = (ViewGroup) view.findViewById(R.id.photo_items);

		//Set listener to listen for changes to the accident(yes/no) radio buttons
		Checkable accident = ((Checkable) view.findViewById(R.id.accident_prompt));
		accident.setOnCheckedChangeListener(this);

		//Set listener to listen for changes to the bank(claim or not) radio buttons
		Checkable bankPrompt = ((Checkable) view.findViewById(R.id.bank_prompt));
		bankPrompt.setOnCheckedChangeListener(this);

		//Populate entire data using the 'data' variable
		populateData();

		// When fragments are laid out, they don't have a size yet - including
		// the ScrollView.
		// If we don't scroll until the scrollview is laid out, calling
		// scrollTo() will have
		// absolutely no effect.
		final ScrollView scrollView = (ScrollView) view
				.findViewById(R.id.scrollView);
		if (scrollView != null) {
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// This restores the fraction against the measured height of the scroll
							// content, which is only known after layout.
							if (scrollView.getChildCount() > 0) {
								View child = scrollView.getChildAt(0);
								scrollView
										.scrollTo(
												0,
												(int) (child.getMeasuredHeight() * scrollPosition));
							}

							// The listener is removed after the first layout so later layouts
							// don't keep jumping back. Below API 16 only the older removal method
							// exists.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								scrollView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(
												this);
							} else {
								scrollView
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(
												this);
							}
						}
					});
		}

		// isFirstLayout modified last to avoid animations occuring until the
		// fragment is correctly laid out.
		isFirstLayout = false;
	}

	private void saveScrollPosition() {
		View view = getView();
		if (view != null) {
			// Save the scroll position so the user isn't thrown back to the
			// beginning.
			// Save it as a fraction based on the current height.
			ScrollView scrollView = (ScrollView) view
					.findViewById(R.id.scrollView);
			if (scrollView != null && scrollView.getChildCount() > 0) {
				int height = scrollView.getChildAt(0).getMeasuredHeight();
				// A zero height is skipped to avoid dividing by zero. The previous fraction is
				// kept.
				if (height > 0) {
					// The scroll position is stored as a fraction so it survives a change in
					// content height. For example, scrollY 600 over a height of 2400 gives 0.25,
					// which restores to 750 if the height becomes 3000.
					scrollPosition = ((float) scrollView.getScrollY() / height);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// We might be returning to the fragment later.
		// Saves scroll information again in case something has changed it.
		saveScrollPosition();
		// This is reset so that the next view creation does not animate the membership section
		// while it is first being laid out.
		isFirstLayout = true;
	}

	/**
	 * Populates the view's display data from `data`. If no data has been
	 * provided (no claim exists), or the view has not yet been created, does
	 * nothing.
	 */
	public void populateData() {
		View parent = getView();
		if (parent == null || data == null) {
			return;
		}

		populateMember(parent, data.membershipData);

		OptionalInformation info = data.optionalInformation;
		boolean isAccident = info.isAccident();
		parent.findViewById(R.id.accident_section).setVisibility(
				isAccident ? View.VISIBLE : View.GONE);
		((Checkable) parent.findViewById(R.id.accident_prompt))
				.setChecked(isAccident);

		setText(parent, R.id.accident_date, info.getDateString());
		setText(parent, R.id.accident_type, info.getAccidentType());

		boolean needsBank = info.doesNeedBank();
		parent.findViewById(R.id.bank_section).setVisibility(
				needsBank ? View.VISIBLE : View.GONE);
		((Checkable) parent.findViewById(R.id.bank_prompt))
				.setChecked(!needsBank);

		setText(parent, R.id.account_name, info.getAccountName());
		setText(parent, R.id.bsb, info.getBSB());
		setText(parent, R.id.account_number, info.getAccountNumber());

		// Existing views are cleared so that repeated calls don't duplicate claims or photos.
		claimItems.removeAllViews();
		List<ClaimItem> existing = data.getClaimItems();
		// The form always shows at least one claim, unless data refuses to add one.
		if (existing.size() == 0) {
			newClaimItem(false);
		} else {
			for (ClaimItem item : existing) {
				addClaimItem(item, false);
			}
		}

		photoItems.removeAllViews();
		if(data != null) {
			int lastPhotoNumber = 0;
			Context context = photoItems.getContext();
			Resources res = context.getResources();
			LayoutInflater inflater = LayoutInflater.from(context);
			for(File image : data.getImages(context)) {
				PhotoItem item = (PhotoItem) inflater.inflate(R.layout.section_image_item, photoItems, false);
				item.setImageFile(image);
				// Photos are numbered from 1 in the order returned.
				item.setText(res.getString(R.string.photo, ++lastPhotoNumber));
				item.setOnClickListener(this);
				photoItems.addView(item);
			}
		}
	}

	/**
	 * Sets up the member view for membership data. Will set it to be expanded
	 * or condensed depending on the data available and the users wishes.
	 * 
	 * @param parent
	 *            The parent view (most likely the fragment's view).
	 * @param membershipData
	 *            The membership data to populate the view with.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void populateMember(View parent, MembershipData membershipData) {
		// Both layouts are handled by setting only the view elements that
		// exist.

		ViewGroup memberSection = (ViewGroup) parent
				.findViewById(R.id.membership);

		if (memberSection == null) { // Handle failing to populate.
			return;
		}

		// The full layout is used when the user asked for it or when membership data is
		// incomplete; otherwise the condensed layout is used.
		boolean expand = forceExpand || !membershipData.hasCompleteData();
		// The tag records which layout is currently inflated. A null tag counts as condensed, so
		// with expand false on the first call nothing is inflated and the existing children are
		// kept.
		boolean wasExpanded = Boolean.TRUE.equals(memberSection.getTag());
		// Inflation happens only when the wanted layout differs, so repeated calls keep the
		// existing views and their focus.
		if (expand != wasExpanded) {
			memberSection.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(memberSection.getContext());
			if (expand) {
				inflater.inflate(R.layout.section_membership_full, memberSection, true);
				ViewHelper.setClickListener(memberSection, this, R.id.lbl_first_name,
								R.id.lbl_surname, R.id.lbl_member_email,
								R.id.lbl_member_number, R.id.lbl_other_covered, R.id.other_covered);

				ViewHelper.setFocusListener(memberSection, this, R.id.first_name,
						R.id.surname, R.id.member_email, R.id.member_number);

				// Animate changes to the section, if possible (Honeycomb +)
				if (ANIMATION_SUPPORTED && !isFirstLayout) {
					// A pivot of 1 pixel makes the section grow downward from its top edge.
					memberSection.setPivotY(1.f);
					memberSection.setScaleY(0.3f);
					ObjectAnimator rescale = ObjectAnimator.ofFloat(memberSection,
									"scaleY", 0.3f, 1.f);
					rescale.addListener(new SimpleAnimatorListener() {
								@Override
								public void onAnimationDone(Animator animation) {
									// After completion, reset scaleY so the layout
									// doesn't remain crunched (for example, if
									// data changes while the fragment is paused)
									memberSection.setScaleY(1);
								}});
					rescale.setDuration(ANIMATION_DURATION);
					rescale.start();
				}
			} else {
				inflater.inflate(R.layout.section_membership_condensed, memberSection, true);
				// no more to do for condensed layout
			}
		}

		setText(memberSection, R.id.full_name, membershipData.getFullName());

		// The following views may not be present in the condensed view.
		// setText handles this for us.
		setText(memberSection, R.id.first_name, membershipData.getFirstName());
		setText(memberSection, R.id.surname, membershipData.getSurname());
		setText(memberSection, R.id.member_number,
				membershipData.getMemberNumber());
		setText(memberSection, R.id.member_email,
				membershipData.getMemberEmail());

		setText(memberSection, R.id.other_covered, StringHelper.join(", ",
				PreviousValueFragment.listValues(parent.getContext(),
						PreviousValueFragment.KEY_PATIENT), "None"));

		// This is set after inflating. onClick reads the same tag to skip re-expanding.
		memberSection.setTag(Boolean.valueOf(expand));
	}
	
	/**
	 * Sets the text of the view with the given id to the given string.
	 * If no such view could be found or the view is not a TextView (including an EditText)
	 *  then this method safely do nothing.
	 * @param parent The parent view view to search through.
	 * @param id The id of the view to set the text for.
	 * @param text The text to set the view to.
	 */
	private static void setText(View parent, int id, String text) {
		View view = parent.findViewById(id);
		if(view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_contact: {
				callbacks.pushFragment(new ContactFragment());
				return true;
			}
			case R.id.action_help: {
				callbacks.pushFragment(new HelpFragment());
				return true;
			}
			default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// If the activity doesn't implement the interface, callbacks stays at
		// FragmentCallbacks.NOTHING, so callers never check for null.
		if (activity instanceof FragmentCallbacks) {
			callbacks = (FragmentCallbacks) activity;
		}
		if (activity instanceof FastTrackActivity) {
			data = ((FastTrackActivity) activity).getSubmissionData();
		}
	}

	@Override
	public void onDetach() {
		// This resets to NOTHING so the detached activity is not kept or called.
		callbacks = FragmentCallbacks.NOTHING;
		super.onDetach();
	}

	@Override
	public synchronized void onFocusChange(View view, boolean hasFocus) {
		// Used for inputs where we save every time we unfocus.
		if (hasFocus || !(view instanceof EditText) || data == null) {
			return;
		}

		String text = ((EditText) view).getText().toString();
		switch (view.getId()) {
		case R.id.account_name:
			data.optionalInformation.setAccountName(text);
			break;
		case R.id.bsb:
			data.optionalInformation.setBSB(text);
			break;
		case R.id.account_number:
			data.optionalInformation.setAccountNumber(text);
			break;
		case R.id.member_number:
			data.membershipData.setMemberNumber(text);
			break;
		case R.id.member_email:
			data.membershipData.setMemberEmail(text);
			break;
		case R.id.first_name:
			data.membershipData.setFirstName(text);
			break;
		case R.id.surname:
			data.membershipData.setSurname(text);
			break;
		}
	}

	@Override
	public void onCheckedChanged(Checkable button, boolean isChecked) {
		// All the currently recognized elements are views.
		if (button instanceof View) {
			View view = (View) button;
			switch (view.getId()) {
			case R.id.accident_prompt: {
				// If the user indicates that it is an accident situation,
				// display
				// and process the 'other' information.
				data.optionalInformation.setIsAccident(isChecked);
				View parent = getView();
				if (parent != null) {
					animateVisibility(parent.findViewById(R.id.accident_section), 
							isChecked ? View.VISIBLE : View.GONE);
				}
			}
				break;
			case R.id.bank_prompt: {
				// A checked prompt means no bank details are needed, so the
				// bank section is hidden; otherwise it is displayed.
				data.optionalInformation.setNeedBank(!isChecked);
				View parent = getView();
				if (parent != null) {
					View bankSection = parent.findViewById(R.id.bank_section);
					// The keyboard is hidden before the section collapses. It uses the account
					// name field's window token.
					if (isChecked) {
						// Hide soft input, since that was where the user
						// entered that information.
						EditText account_name = (EditText) bankSection
								.findViewById(R.id.account_name);
						InputMethodManager keyboard = (InputMethodManager) account_name
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						keyboard.hideSoftInputFromWindow(
								account_name.getWindowToken(), 0);
					}
					animateVisibility(bankSection, 
							isChecked ? View.GONE : View.VISIBLE);
					// Showing the section focuses the account name field. The keyboard opens only
					// if that field is empty.
					if (!isChecked) {
						EditText account_name = (EditText) bankSection
								.findViewById(R.id.account_name);
						account_name.requestFocus();

						CharSequence text = account_name.getText();
						if (text == null || text.length() <= 0) {
							// Show soft input, since the user should probably
							// enter it.
							InputMethodManager keyboard = (InputMethodManager) account_name
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							keyboard.showSoftInput(
									account_name, 0);
						}
					}
				}
			}
				break;
			case R.id.paid: {
				ClaimItem item = getClaimItem(view);
				if (item != null) {
					// A claim can't be marked paid while it is incomplete, so the checkbox is
					// reverted.
					if (isChecked && item.isIncomplete()) {
						// Don't allow users to mark a claim as paid unless it
						// has the minimum data
						// completion to go through fast track.
						button.setChecked(false);
						Toast.makeText(view.getContext(),
								R.string.error_incomplete, Toast.LENGTH_SHORT)
								.show();
					}
					item.setPaid(button.isChecked());
				}
			}
				break;
			}
		}
	}
	
	/**
	 * Changes the visibility of the target view, animating the change by
	 * scaling vertically where animations are supported.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateVisibility(final View target, final int visibility) {
		if(ANIMATION_SUPPORTED) {
			// Nothing is animated if the view is already in the requested state.
			if(target.getVisibility() == visibility) {
				return;
			}
			//could also animate by fading out and growing and shrinking.
			target.setPivotY(1);
			// The view is kept visible during both growing and shrinking so the animation can be
			// seen. The requested visibility is applied in the listener.
			target.setVisibility(View.VISIBLE);
			final ObjectAnimator animator;
			if(visibility == View.VISIBLE) {
				target.setScaleY(0);
				animator = ObjectAnimator.ofFloat(target, "scaleY", 0f, 1f);
			} else {
				target.setScaleY(1);
				animator = ObjectAnimator.ofFloat(target, "scaleY", 1f, 0f);
			}
			animator.addListener(new SimpleAnimatorListener() {
				@Override
				public void onAnimationDone(Animator animation) {
					//apply the final visibility
					target.setVisibility(visibility);
					// The scale is reset so a later visibility change starts from normal size.
					target.setScaleY(1);//reset the scale after animation.
				}});
			animator.setDuration(ANIMATION_DURATION);
			animator.start();
		} else {//Earlier than Honeycomb, so no animations.
			target.setVisibility(visibility);
		}
	}

	@Override
	public void onClick(View view) {
		if (data != null) {
			switch (view.getId()) {
			case R.id.membership: {
				// A TRUE tag means the full layout is already showing.
				if (Boolean.TRUE.equals(view.getTag())) {
					// Don't bother re-expanding if it's already expanded.
				} else {
					forceExpand = true;
					populateMember(getView(), data.membershipData);
				}
			}
				break;
			case R.id.add_claim: {
				newClaimItem(true);
			}
				break;
			case R.id.lbl_accident_prompt: {
				((Checkable) ((ViewGroup) view.getParent())
						.findViewById(R.id.accident_prompt)).toggle();
			}
				break;
			case R.id.lbl_bank_prompt: {
				((Checkable) ((ViewGroup) view.getParent())
						.findViewById(R.id.bank_prompt)).toggle();
			}
				break;
			case R.id.add_photo: {
				callbacks.pushFragment(ImagePickerFragment.createInstance(null));
			}
				break;
			case R.id.submit: {
				// Focus is cleared before validating. Fields in this form only write to data when
				// they lose focus.
				callbacks.clearFocus();

				Context context = view.getContext();
				ValidationError error = ValidationError.validate(context, data);

				if (error == null) {
					new AlertDialog.Builder(context).setTitle(R.string.confirm_title)
							.setMessage(R.string.confirm_message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											callbacks.pushFragment(new SubmissionFragment());
										}
									}).setNegativeButton(android.R.string.cancel, null).show();
				} else {
					// For claim errors, relevantView is a claim index and is shown 1-based, so
					// index 0 reads as "1".
					if (error.isClaim) {
						Toast.makeText(
										context,
										context.getString(error.errorMessage,
												error.relevantView + 1),
										Toast.LENGTH_SHORT).show();
						// The index is bounds-checked before fetching the child.
						if (error.relevantView < claimItems.getChildCount()) {
							View relevant = claimItems
									.getChildAt(error.relevantView);
							if (relevant != null) {
								((ScrollView) getView().findViewById(
										R.id.scrollView))
										.smoothScrollTo(0, relevant.getTop()
												+ claimItems.getTop());
							}
						}
					} else {
						// For other errors, relevantView is a view id rather than an index.
						Toast.makeText(context, error.errorMessage,
								Toast.LENGTH_SHORT).show();
						View relevant = getView().findViewById(
								error.relevantView);
						if (relevant != null) {
							((ScrollView) getView()
									.findViewById(R.id.scrollView))
									.smoothScrollTo(0, relevant.getTop());
						}
					}
				}
			}
				break;
			case R.id.lbl_accident_date:
			case R.id.accident_date: {
				OptionalInformation info = data.optionalInformation;
				callbacks.pushFragment(DateFragment.createInstance(FRAGMENT_TAG, R.id.accident_date, 
						info.getAccidentYear(), info.getAccidentMonth(), info.getAccidentDay()));
			}
				break;
			case R.id.lbl_accident_type:
			case R.id.accident_type: {
				callbacks.pushFragment(AccidentTypeFragment.createInstance(FRAGMENT_TAG, R.id.accident_type, 
						data.optionalInformation.getAccidentType()));
			}
				break;
			case R.id.delete_claim: {
				final ClaimItem item = getClaimItem(view);
				if (item != null) {
					new AlertDialog.Builder(view.getContext())
							.setTitle(R.string.delete_claim_title)
							.setMessage(R.string.delete_claim_message)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The result of removing the item from the data is
											// used as the child index to remove. Claim views must
											// stay in the same order as data.getClaimItems() for
											// this to work.
											removeClaimView(data.removeClaimItem(item));
										}})
							.setNegativeButton(R.string.no, null).show();
				}
			}
				break;
			case R.id.lbl_claim_first_name:
			case R.id.claim_first_name: {
				// Focus is cleared before leaving for another screen, so a pending edit is written
				// to data by onFocusChange first.
				callbacks.clearFocus();
				// There is no name to choose from when the member's first name is unset and no
				// "Family Member" values exist. In that case the user is sent to the top of the
				// form.
				if (data.membershipData.getFirstName() == null
						&& PreviousValueFragment.listValues(view.getContext(), 
								PreviousValueFragment.KEY_PATIENT).size() <= 0) {
					Toast.makeText(view.getContext(), R.string.error_nonames,
							Toast.LENGTH_SHORT).show();
					((ScrollView) getView().findViewById(R.id.scrollView))
							.smoothScrollTo(0, 0);
				} else {
					callbacks.pushFragment(PreviousValueFragment.createInstance (
									FRAGMENT_TAG, R.id.claim_first_name, 
									data.getClaimItems().indexOf(getClaimItem(view)), 
									PreviousValueFragment.KEY_PATIENT, view.getContext().getString(R.string.claim_first_name),
									PreviousValueFragment.EditMode.ChooseOnly));
				}
			}
				break;
			case R.id.lbl_provider:
			case R.id.provider: {
				callbacks.pushFragment(PreviousValueFragment.createInstance (
								FRAGMENT_TAG, R.id.provider, data.getClaimItems()
								.indexOf(getClaimItem(view)), PreviousValueFragment.KEY_PROVIDER,
								PreviousValueFragment.EditMode.Normal));
			}
				break;
			case R.id.lbl_paid: {
				((Checkable) ((ViewGroup) view.getParent())
						.findViewById(R.id.paid)).toggle();
			}
				break;
			case R.id.other_covered:
			case R.id.lbl_other_covered: {
				callbacks.pushFragment(PreviousValueFragment.createInstance (
								FRAGMENT_TAG, R.id.other_covered, -1,
								PreviousValueFragment.KEY_PATIENT, view.getContext().getString(
										R.string.other_covered_full),
								PreviousValueFragment.EditMode.EditOnly));
			}
				break;
			default: {
				if (view instanceof TextView) {
					focusMatching((TextView) view);
				} else if(view instanceof PhotoItem) {
					callbacks.pushFragment(ImagePickerFragment.createInstance(((PhotoItem) view).getImageFile()));
				}
			}
				break;
			}
		}
	}

	@Override
	public void onValueChosen(int id, int index, String value) {
		synchronized (claimItems) {
			if (id == R.id.other_covered) {
				View parent = getView();
				if (parent != null) {
					TextView textView = (TextView) parent
							.findViewById(R.id.other_covered);
					if (textView != null) {
						textView.setText(StringHelper.join( ", ", PreviousValueFragment.listValues(
								parent.getContext(), PreviousValueFragment.KEY_PATIENT), "None"));
					}
				}
			} else {
				// An out-of-range index is ignored.
				if (index >= 0 && index < claimItems.getChildCount()) {
					View view = claimItems.getChildAt(index);
					// view is narrowed to the field itself. getClaimItem walks up from it to the
					// tagged claim root.
					view = view.findViewById(id);
					if (view instanceof TextView) {
						((TextView) view).setText(StringHelper.trimmed(value));
					}
					ClaimItem item = getClaimItem(view);
					if (item != null) {
						switch (id) {
						case R.id.claim_first_name:
							item.setFirstName(value);
							break;
						case R.id.provider:
							item.setProviderSurname(value);
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onValueRemoved(int id, String value) {
		synchronized(claimItems) {
			// i tracks the child view for each data item, assuming claimItems children line up
			// with data.getClaimItems().
			int i = 0;
			for (ClaimItem item : data.getClaimItems()) {
				// either FIRST_NAME or OTHER_COVERED removals clear the
				// claim's first name.
				int setId = 0;
				switch(id){
					case R.id.claim_first_name:
					case R.id.other_covered:
						// Only items holding exactly the removed value are cleared.
						if(value.equals(item.getFirstName())) {
							item.setFirstName(null);
							// Clearing a name also unmarks the claim as paid, in both the data and
							// the checkbox below.
							item.setPaid(false);
							setId = R.id.claim_first_name;
						}
						break;
					case R.id.provider:
						if(value.equals(item.getProviderSurname())) {
							item.setProviderSurname(null);
							item.setPaid(false);
							setId = R.id.provider;
						}
						break;
				}
				if(setId != 0) {
					View view = claimItems.getChildAt(i).findViewById(setId);
					if(view instanceof TextView) {
						((TextView) view).setText(null);
					}
					view = claimItems.getChildAt(i).findViewById(R.id.paid);
					if(view instanceof Checkable) {
						((Checkable) view).setChecked(false);
					}
				}
				i++;
			}
		}
	}
	

	private void focusMatching(TextView view) {
		int id = 0;
		switch (view.getId()) {
		case R.id.lbl_account_name:
			id = R.id.account_name;
			break;
		case R.id.lbl_bsb:
			id = R.id.bsb;
			break;
		case R.id.lbl_account_number:
			id = R.id.account_number;
			break;
		case R.id.lbl_first_name:
			id = R.id.first_name;
			break;
		case R.id.lbl_surname:
			id = R.id.surname;
			break;
		case R.id.lbl_member_number:
			id = R.id.member_number;
			break;
		case R.id.lbl_member_email:
			id = R.id.member_email;
			break;
		}
		if (id != 0) {
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				// The editor is looked up in the label's own parent, so each label and its field
				// must share a parent.
				View editor = ((ViewGroup) parent).findViewById(id);
				if (editor != null) {
					editor.requestFocus();
					if (editor instanceof EditText) {
						InputMethodManager keyboard = (InputMethodManager) editor
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						keyboard.showSoftInput(editor,
								0);
						CharSequence text = ((EditText) editor).getText();
						// The cursor is moved to the end of the existing text.
						if (text != null && text.length() > 0) {
							((EditText) editor).setSelection(text.length());
						}
					}
				}
			}
		}
	}

	public void newClaimItem(boolean animate) {
		if (data != null) {
			ClaimItem item = new ClaimItem();
			// A false result means no more claims are allowed.
			if (data.addClaimItem(item)) {
				addClaimItem(item, animate);
			} else {
				Toast.makeText(getActivity(), R.string.error_too_many,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Removes the selected child view from the layout. Animates if animations
	 * are supported.
	 * 
	 * @param index
	 *            The index of the view to remove.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void removeClaimView(final int index) {
		synchronized (claimItems) {
			if (ANIMATION_SUPPORTED) {
				View view = claimItems.getChildAt(index);
				view.setPivotY(1);
				ObjectAnimator animator = ObjectAnimator.ofFloat(
								view, "scaleY", 1f, 0f);
				animator.addListener(new SimpleAnimatorListener() {
							@Override
							public void onAnimationDone(Animator animation) {
								// The index is captured when the animation starts. The view is
								// removed only after the animation finishes.
								claimItems.removeViewAt(index);
							}});
				animator.setDuration(ANIMATION_DURATION);
				int count = claimItems.getChildCount();
				// The animated view is removed only when the animation ends, so it still occupies
				// its slot here. Each later child at index i will move to i - 1 and shows number
				// i. For example, removing index 1 of four children relabels children 2 and 3 as
				// "2" and "3".
				for (int i = index + 1; i < count; i++) {
					((TextView) claimItems.getChildAt(i).findViewById(
							R.id.claim_header)).setText(getResources()
							.getString(R.string.claim_header, i));
				}

				animator.start();
			} else {
				claimItems.removeViewAt(index);
				int count = claimItems.getChildCount();
				// The view is already removed here, so the child now at index i shows i + 1.
				for (int i = index; i < count; i++) {
					((TextView) claimItems.getChildAt(i).findViewById(
							R.id.claim_header)).setText(getResources()
							.getString(R.string.claim_header, i + 1));
				}
			}
		}
	}

	/**
	 * Adds a new claim item to the form.
	 * 
	 * @param item
	 *            The claim item to add
	 * @param withAnim
	 *            True to animate the addition, if animations are supported.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addClaimItem(ClaimItem item, boolean withAnim) {
		if (claimItems != null) {
			synchronized (claimItems) {
				try {
					Context context = claimItems.getContext();
					ViewGroup claim = (ViewGroup) LayoutInflater
							.from(context).inflate(R.layout.section_claim_item,
									claimItems, false);
					// This tag on the claim root is what getClaimItem searches for.
					claim.setTag(R.id.tag_claim_item, item);
					((TextView) claim.findViewById(R.id.claim_header))
							.setText(getResources().getString(
									R.string.claim_header,
									claimItems.getChildCount() + 1));

					Checkable paid = ((Checkable) claim.findViewById(R.id.paid));
					paid.setChecked(item.isPaid());
					paid.setOnCheckedChangeListener(this);
					claim.findViewById(R.id.delete_claim).setOnClickListener(this);
					((TextView) claim.findViewById(R.id.claim_first_name))
							.setText(item.getFirstName());
					((TextView) claim.findViewById(R.id.provider)).setText(item
							.getProviderSurname());
					PreviousValueFragment.ensureValue(context, PreviousValueFragment.KEY_PROVIDER,
							item.getProviderSurname());

					// Only direct TextView children of the claim get click listeners. Nested views
					// are not covered.
					int childCount = claim.getChildCount();
					for (int i = 0; i < childCount; i++) {
						View child = claim.getChildAt(i);
						if (child instanceof TextView) {
							child.setOnClickListener(this);
						}
					}

					claimItems.addView(claim);

					// The animation starts only after the view is attached.
					if (withAnim && ANIMATION_SUPPORTED) {
						claim.setPivotY(1);
						ObjectAnimator animator = ObjectAnimator.ofFloat(
										claim, "scaleY", 0f, 1f);
						animator.setDuration(ANIMATION_DURATION);

						animator.start();
					}
				} catch (ClassCastException ex) {
					Log.e(L.LOGTAG, "Layout for claim items changed without updating corresponding code", ex);
				} catch (NullPointerException ex) {
					Log.e(L.LOGTAG, "Layout for claim items changed without updating corresponding code", ex);
				}
			}
		}
	}

	/**
	 * Iterates up the tree, starting at the given view, until it finds a claim
	 * item or exceeds the root.
	 * 
	 * @param v
	 *            The view to start from.
	 */
	private ClaimItem getClaimItem(View v) {
		// The search walks up parents until a claim item tag is found or the root is passed. It
		// returns null if no tag is found.
		while (v != null) {
			Object tag = v.getTag(R.id.tag_claim_item);
			if (tag instanceof ClaimItem) {
				return (ClaimItem) tag;
			} else {
				ViewParent vp = v.getParent();
				if (vp instanceof View) {
					v = (View) vp;
				} else {
					v = null;
				}
			}
		}
		return null;
	}

	@Override
	public void onDateSet(int id, int year, int month, int dayOfMonth) {
		if(id == R.id.accident_date) {
			data.optionalInformation.setAccidentDate(year, month, dayOfMonth);
			View parent = getView();
			if(parent != null) {
				TextView view = (TextView) parent.findViewById(R.id.accident_date);
				if(view != null) {
					view.setText(data.optionalInformation.getDateString());
				}
			}
		}
	}

	@Override
	public void onAccidentValue(int id, String value) {
		if(id == R.id.accident_type) {
			data.optionalInformation.setAccidentType(value);
			View parent = getView();
			if(parent != null) {
				TextView view = (TextView) parent.findViewById(R.id.accident_type);
				if(view != null) {
					view.setText(data.optionalInformation.getAccidentType());
				}
			}
		}
	}

	/**
	 * Resets the current form and scrolls the fragment to the top.
	 * Populates data after the reset, so if the data has been cleared or replaced with
	 *  a new object it will have the new data.
	 */
	public void resetForm() {
		
		View view = getView();
		if (view != null) {
			// Data is repopulated before scrolling, so a replaced data object is shown from the
			// top.
			this.populateData();
			View scrollView = view.findViewById(R.id.scrollView);
			if(scrollView instanceof ScrollView) {
				((ScrollView) scrollView).smoothScrollTo(0, 0);
			}
		}
	}

}
