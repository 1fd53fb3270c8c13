/*
 * Finds each required view of the activity_user_profile layout once and keeps it in a final field,
 * so callers reach the text views, cards, guidelines, chart and recycler views without repeated
 * lookups. Callers either use one of the two inflate methods or call bind on a view already
 * inflated from that layout, and both inflate paths end in bind. bind checks every required ID in
 * a fixed order and builds the object only when all of them are found; otherwise it throws and
 * names the first ID that was absent. After construction no field changes, so one instance stays
 * tied to one inflated view tree.
 */
package userprofile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bramelia.android.R;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.card.MaterialCardView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Implements ViewBinding so generic code can ask it for its root. The constructor is private, so
 * an instance can only come from bind, either directly or through inflate.
 */
public final class UserProfileBinding implements ViewBinding {
  /**
   * Layout root returned by getRoot. bind casts the view it receives to NestedScrollView, so a
   * root of any other type fails with ClassCastException before this field is ever set.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Looked up by R.id.analyticsProgressDiviver rather than by an ID matching this field name;
   * bookReviewsDivider and readingProgressDivider are mapped the same way.
   */
  @NonNull
  public final View analyticsProgressDivider;

  @NonNull
  public final MaterialCardView badgeIconCardView;

  @NonNull
  public final ImageView badgeIconImageView;

  @NonNull
  public final TextView badgeTextView;

  @NonNull
  public final View bookReviewsDivider;

  @NonNull
  public final AppCompatTextView bookReviewsEmptyTV;

  @NonNull
  public final AppCompatTextView bookReviewsTextView;

  @NonNull
  public final RecyclerView booksRecyclerView;

  /**
   * The four Guideline fields are required like every other view: if the layout lacks any of them,
   * bind throws instead of returning.
   */
  @NonNull
  public final Guideline bottomHorizontalGuideline;

  @NonNull
  public final BarChart chart;

  /**
   * Holds a MaterialCardView, whatever its name suggests; bind assigns it the view with
   * R.id.containerLinearLayout.
   */
  @NonNull
  public final MaterialCardView containerLinearLayout;

  @NonNull
  public final Guideline endVerticalGuideline;

  /**
   * The three ic fields map to R.id.ic_30days, R.id.ic_lifetime and R.id.ic_today, and each is
   * typed MaterialCardView.
   */
  @NonNull
  public final MaterialCardView ic30Days;

  @NonNull
  public final MaterialCardView icLifetime;

  @NonNull
  public final MaterialCardView icToday;

  @NonNull
  public final MaterialCardView lifetimeReadsCardView;

  @NonNull
  public final TextView lifetimeTextView;

  @NonNull
  public final TextView lifetimeValueTextView;

  /**
   * The only LinearLayout among the fields, found under R.id.linearLayout.
   */
  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView monthDaysValueTextView;

  @NonNull
  public final MaterialCardView monthReadsCardView;

  @NonNull
  public final TextView monthTextView;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final CircleImageView profileCircleImageView;

  @NonNull
  public final AppCompatTextView readingAnalyticsTextView;

  @NonNull
  public final View readingProgressDivider;

  @NonNull
  public final AppCompatTextView readingProgressEmptyTV;

  /**
   * The two FrameLayout fields are bound separately from the RecyclerView fields, so a caller can
   * reach either the container or the list inside it.
   */
  @NonNull
  public final FrameLayout readingProgressRVContainer;

  @NonNull
  public final AppCompatTextView readingProgressTextView;

  @NonNull
  public final FrameLayout reviewsRVContainer;

  @NonNull
  public final RecyclerView reviewsRecyclerView;

  @NonNull
  public final Guideline startVerticalGuideline;

  /**
   * Read from R.id.thisweek, so the resource ID and the field name differ.
   */
  @NonNull
  public final TextView thisWeekTextView;

  @NonNull
  public final MaterialCardView todayReadsCardView;

  @NonNull
  public final TextView todayTextView;

  @NonNull
  public final TextView todayValueTextView;

  @NonNull
  public final Guideline topHorizontalGuideline;

  @NonNull
  public final TextView usernameTextView;

  private UserProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull View analyticsProgressDivider, @NonNull MaterialCardView badgeIconCardView,
      @NonNull ImageView badgeIconImageView, @NonNull TextView badgeTextView,
      @NonNull View bookReviewsDivider, @NonNull AppCompatTextView bookReviewsEmptyTV,
      @NonNull AppCompatTextView bookReviewsTextView, @NonNull RecyclerView booksRecyclerView,
      @NonNull Guideline bottomHorizontalGuideline, @NonNull BarChart chart,
      @NonNull MaterialCardView containerLinearLayout, @NonNull Guideline endVerticalGuideline,
      @NonNull MaterialCardView ic30Days, @NonNull MaterialCardView icLifetime,
      @NonNull MaterialCardView icToday, @NonNull MaterialCardView lifetimeReadsCardView,
      @NonNull TextView lifetimeTextView, @NonNull TextView lifetimeValueTextView,
      @NonNull LinearLayout linearLayout, @NonNull TextView monthDaysValueTextView,
      @NonNull MaterialCardView monthReadsCardView, @NonNull TextView monthTextView,
      @NonNull TextView nameTextView, @NonNull CircleImageView profileCircleImageView,
      @NonNull AppCompatTextView readingAnalyticsTextView, @NonNull View readingProgressDivider,
      @NonNull AppCompatTextView readingProgressEmptyTV,
      @NonNull FrameLayout readingProgressRVContainer,
      @NonNull AppCompatTextView readingProgressTextView,
      @NonNull FrameLayout reviewsRVContainer, @NonNull RecyclerView reviewsRecyclerView,
      @NonNull Guideline startVerticalGuideline, @NonNull TextView thisWeekTextView,
      @NonNull MaterialCardView todayReadsCardView, @NonNull TextView todayTextView,
      @NonNull TextView todayValueTextView, @NonNull Guideline topHorizontalGuideline,
      @NonNull TextView usernameTextView) {
    this.rootView = rootView;
    this.analyticsProgressDivider = analyticsProgressDivider;
    this.badgeIconCardView = badgeIconCardView;
    this.badgeIconImageView = badgeIconImageView;
    this.badgeTextView = badgeTextView;
    this.bookReviewsDivider = bookReviewsDivider;
    this.bookReviewsEmptyTV = bookReviewsEmptyTV;
    this.bookReviewsTextView = bookReviewsTextView;
    this.booksRecyclerView = booksRecyclerView;
    this.bottomHorizontalGuideline = bottomHorizontalGuideline;
    this.chart = chart;
    this.containerLinearLayout = containerLinearLayout;
    this.endVerticalGuideline = endVerticalGuideline;
    this.ic30Days = ic30Days;
    this.icLifetime = icLifetime;
    this.icToday = icToday;
    this.lifetimeReadsCardView = lifetimeReadsCardView;
    this.lifetimeTextView = lifetimeTextView;
    this.lifetimeValueTextView = lifetimeValueTextView;
    this.linearLayout = linearLayout;
    this.monthDaysValueTextView = monthDaysValueTextView;
    this.monthReadsCardView = monthReadsCardView;
    this.monthTextView = monthTextView;
    this.nameTextView = nameTextView;
    this.profileCircleImageView = profileCircleImageView;
    this.readingAnalyticsTextView = readingAnalyticsTextView;
    this.readingProgressDivider = readingProgressDivider;
    this.readingProgressEmptyTV = readingProgressEmptyTV;
    this.readingProgressRVContainer = readingProgressRVContainer;
    this.readingProgressTextView = readingProgressTextView;
    this.reviewsRVContainer = reviewsRVContainer;
    this.reviewsRecyclerView = reviewsRecyclerView;
    this.startVerticalGuideline = startVerticalGuideline;
    this.thisWeekTextView = thisWeekTextView;
    this.todayReadsCardView = todayReadsCardView;
    this.todayTextView = todayTextView;
    this.todayValueTextView = todayValueTextView;
    this.topHorizontalGuideline = topHorizontalGuideline;
    this.usernameTextView = usernameTextView;
  }

  /**
   * Returns the NestedScrollView that bind received, never a parent it may have been added to.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the three-argument path never reaches addView and
    // the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so that LayoutInflater returns the layout's own root
    // instead of parent. bind needs that root to cast it to NestedScrollView and search beneath
    // it. Passing parent still lets the root take its layout params from it.
    View root = inflater.inflate(R.layout.activity_user_profile, parent, false);
    // Attaching happens by hand after inflation. With attachToParent true and a null parent,
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view already inflated from activity_user_profile and throws NullPointerException
   * naming the ID when a required child is absent.
   */
  @NonNull
  public static UserProfileBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID whose lookup
    // failed.
    int id;
    // Any break jumps past the return to the error path. The only way out of the block that does
    // not throw is the return at its end, so the code after the block runs only on failure.
    missingId: {
      // The ID is stored before each lookup, which lets the error message name the exact view that
      // was missing. Lookups run in the order written, so if both chart and usernameTextView are
      // absent, the message names the chart ID because its lookup comes first.
      id = R.id.analyticsProgressDiviver;
      // The generic result is assigned to a typed local, so a view of the wrong class under this
      // ID fails here with ClassCastException rather than at the null check.
      View analyticsProgressDivider = ViewBindings.findChildViewById(rootView, id);
      if (analyticsProgressDivider == null) {
        break missingId;
      }

      id = R.id.badgeIconCardView;
      MaterialCardView badgeIconCardView = ViewBindings.findChildViewById(rootView, id);
      if (badgeIconCardView == null) {
        break missingId;
      }

      id = R.id.badgeIconImageView;
      ImageView badgeIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (badgeIconImageView == null) {
        break missingId;
      }

      id = R.id.badgeTextView;
      TextView badgeTextView = ViewBindings.findChildViewById(rootView, id);
      if (badgeTextView == null) {
        break missingId;
      }

      id = R.id.bookReviewsDiviver;
      View bookReviewsDivider = ViewBindings.findChildViewById(rootView, id);
      if (bookReviewsDivider == null) {
        break missingId;
      }

      id = R.id.bookReviewsEmptyTV;
      AppCompatTextView bookReviewsEmptyTV = ViewBindings.findChildViewById(rootView, id);
      if (bookReviewsEmptyTV == null) {
        break missingId;
      }

      id = R.id.bookReviewsTextView;
      AppCompatTextView bookReviewsTextView = ViewBindings.findChildViewById(rootView, id);
      if (bookReviewsTextView == null) {
        break missingId;
      }

      id = R.id.booksRecyclerView;
      RecyclerView booksRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (booksRecyclerView == null) {
        break missingId;
      }

      id = R.id.bottomHorizontalGuideline;
      Guideline bottomHorizontalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (bottomHorizontalGuideline == null) {
        break missingId;
      }

      // BarChart comes from the charting library but is bound like the platform views; if it is
      // missing, bind ends with the same exception.
      id = R.id.chart;
      BarChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.containerLinearLayout;
      MaterialCardView containerLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (containerLinearLayout == null) {
        break missingId;
      }

      id = R.id.endVerticalGuideline;
      Guideline endVerticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (endVerticalGuideline == null) {
        break missingId;
      }

      // Resource IDs with underscores map to camel-case fields here. Renaming an ID in the layout
      // means changing this lookup, not the field.
      id = R.id.ic_30days;
      MaterialCardView ic30Days = ViewBindings.findChildViewById(rootView, id);
      if (ic30Days == null) {
        break missingId;
      }

      id = R.id.ic_lifetime;
      MaterialCardView icLifetime = ViewBindings.findChildViewById(rootView, id);
      if (icLifetime == null) {
        break missingId;
      }

      id = R.id.ic_today;
      MaterialCardView icToday = ViewBindings.findChildViewById(rootView, id);
      if (icToday == null) {
        break missingId;
      }

      id = R.id.lifetimeReadsCardView;
      MaterialCardView lifetimeReadsCardView = ViewBindings.findChildViewById(rootView, id);
      if (lifetimeReadsCardView == null) {
        break missingId;
      }

      id = R.id.lifetimeTextView;
      TextView lifetimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (lifetimeTextView == null) {
        break missingId;
      }

      id = R.id.lifetimeValueTextView;
      TextView lifetimeValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (lifetimeValueTextView == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.monthDaysValueTextView;
      TextView monthDaysValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (monthDaysValueTextView == null) {
        break missingId;
      }

      id = R.id.monthReadsCardView;
      MaterialCardView monthReadsCardView = ViewBindings.findChildViewById(rootView, id);
      if (monthReadsCardView == null) {
        break missingId;
      }

      id = R.id.monthTextView;
      TextView monthTextView = ViewBindings.findChildViewById(rootView, id);
      if (monthTextView == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.profileCircleImageView;
      CircleImageView profileCircleImageView = ViewBindings.findChildViewById(rootView, id);
      if (profileCircleImageView == null) {
        break missingId;
      }

      id = R.id.readingAnalyticsTextView;
      AppCompatTextView readingAnalyticsTextView = ViewBindings.findChildViewById(rootView, id);
      if (readingAnalyticsTextView == null) {
        break missingId;
      }

      id = R.id.readingProgressDiviver;
      View readingProgressDivider = ViewBindings.findChildViewById(rootView, id);
      if (readingProgressDivider == null) {
        break missingId;
      }

      id = R.id.readingProgressEmptyTV;
      AppCompatTextView readingProgressEmptyTV = ViewBindings.findChildViewById(rootView, id);
      if (readingProgressEmptyTV == null) {
        break missingId;
      }

      id = R.id.readingProgressRVContainer;
      FrameLayout readingProgressRVContainer = ViewBindings.findChildViewById(rootView, id);
      if (readingProgressRVContainer == null) {
        break missingId;
      }

      id = R.id.readingProgressTextView;
      AppCompatTextView readingProgressTextView = ViewBindings.findChildViewById(rootView, id);
      if (readingProgressTextView == null) {
        break missingId;
      }

      id = R.id.reviewsRVContainer;
      FrameLayout reviewsRVContainer = ViewBindings.findChildViewById(rootView, id);
      if (reviewsRVContainer == null) {
        break missingId;
      }

      id = R.id.reviewsRecyclerView;
      RecyclerView reviewsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (reviewsRecyclerView == null) {
        break missingId;
      }

      id = R.id.startVerticalGuideline;
      Guideline startVerticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (startVerticalGuideline == null) {
        break missingId;
      }

      // Renaming R.id.thisweek in the layout requires changing only this line; the field keeps its
      // own name.
      id = R.id.thisweek;
      TextView thisWeekTextView = ViewBindings.findChildViewById(rootView, id);
      if (thisWeekTextView == null) {
        break missingId;
      }

      id = R.id.todayReadsCardView;
      MaterialCardView todayReadsCardView = ViewBindings.findChildViewById(rootView, id);
      if (todayReadsCardView == null) {
        break missingId;
      }

      id = R.id.todayTextView;
      TextView todayTextView = ViewBindings.findChildViewById(rootView, id);
      if (todayTextView == null) {
        break missingId;
      }

      id = R.id.todayValueTextView;
      TextView todayValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (todayValueTextView == null) {
        break missingId;
      }

      id = R.id.topHorizontalGuideline;
      Guideline topHorizontalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (topHorizontalGuideline == null) {
        break missingId;
      }

      id = R.id.usernameTextView;
      TextView usernameTextView = ViewBindings.findChildViewById(rootView, id);
      if (usernameTextView == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded. rootView is cast here, so a root that is not
      // a NestedScrollView still throws ClassCastException after all its children were found. The
      // argument order must line up with the constructor parameters.
      return new UserProfileBinding((NestedScrollView) rootView, analyticsProgressDivider,
          badgeIconCardView, badgeIconImageView, badgeTextView, bookReviewsDivider,
          bookReviewsEmptyTV, bookReviewsTextView, booksRecyclerView, bottomHorizontalGuideline,
          chart, containerLinearLayout, endVerticalGuideline, ic30Days, icLifetime, icToday,
          lifetimeReadsCardView, lifetimeTextView, lifetimeValueTextView, linearLayout,
          monthDaysValueTextView, monthReadsCardView, monthTextView, nameTextView,
          profileCircleImageView, readingAnalyticsTextView, readingProgressDivider,
          readingProgressEmptyTV, readingProgressRVContainer, readingProgressTextView,
          reviewsRVContainer, reviewsRecyclerView, startVerticalGuideline, thisWeekTextView,
          todayReadsCardView, todayTextView, todayValueTextView, topHorizontalGuideline,
          usernameTextView);
    }
    // Runs only after a break, with id holding the resource ID that was not found; getResourceName
    // turns it into its full package:type/name form for the message. The local String reuses the
    // label's name, which Java allows because labels and variables live in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as a NullPointerException whose message ends in the resource
    // name, for example id/chart when the chart lookup failed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
