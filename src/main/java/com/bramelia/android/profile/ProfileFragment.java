/*
 * Shows the user's profile inside BooklistActivity: name, badge, reading totals, book progress,
 * reviews, a weekly pages-read bar chart and the profile photo. onViewCreated reads the user id
 * and login key from the arguments and asks ProfileViewModel to load the profile and the photo. It
 * then observes both LiveData streams and redraws through bindProfile and Glide on each emission.
 * Tapping the photo opens a chooser between gallery and camera apps, with camera output sent to a
 * new file in app storage.
 */
package com.bramelia.android.profile;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bramelia.android.R;
import app.login.helper.LoginHelper;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import models.ProfileResponse;
import userprofile.UserProfileBinding;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {
    /**
     * Created once for each fragment instance and attached to each new view in onViewCreated, so
     * rows set earlier survive when the view is recreated.
     */
    final BookAdapter bookAdapter = new BookAdapter();
    final ReviewAdapter reviewAdapter = new ReviewAdapter();

    private UserProfileBinding binding;
    private Toolbar toolbar;


    /**
     * Content URI of the file that the latest camera capture is told to write to; it is replaced
     * on each pickImage call.
     */
    private Uri photoUri;
    private int userId;
    private String loginKey;
    private BooklistActivity booklistActivity;
    private ProfileViewModel viewModel;

    /**
     * Reuses the host activity's toolbar: clearing its menu first removes items left by other
     * screens before menu_profile is inflated. When the lowercased app name is "kpm", the beacon
     * entry is hidden.
     */
    private void setupToolbar() {
        String appName = getResources().getString(R.string.app_name).toLowerCase();
        toolbar = getActivity().findViewById(R.id.toolbar);

        if (toolbar.getMenu() != null)
            toolbar.getMenu().clear();

        toolbar.setTitle(getString(R.string.drawer_str_profile));
        toolbar.inflateMenu(R.menu.menu_profile);
        if ("kpm".equals(appName)) {
            toolbar.getMenu().findItem(R.id.booklist_home_menu_beacon).setVisible(false);
        }
        toolbar.setOnMenuItemClickListener(item -> {

            Log.d("ProfileFragment", "onNavigationItemSelected: " + getResources().getString(R.string.app_name));
            if (item.getItemId() == R.id.profile_item_logout) {
                LoginHelper.showLogoutDialog(booklistActivity);
            } else if (item.getItemId() == R.id.profile_deactivate) {
                LoginHelper.showDeactivateDialog(booklistActivity, booklistActivity.user);
            } else if (item.getItemId() == R.id.profile_pp) {
                Intent privacyPolicy = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getResources().getString(R.string.privacy_policy_url)));
                startActivity(privacyPolicy);
            } else if (item.getItemId() == R.id.app_version) {
                showAppVersion(getContext());
            } else if (item.getItemId() == R.id.booklist_home_menu_beacon) {
                booklistActivity.openBeaconZone();
            }

            return true;
        });

        booklistActivity.applyToolbarBackground(toolbar);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This sets night mode for the whole app process, not only for this fragment, and it can
        // recreate running activities when it changes the current mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Scoped to this fragment, so the view model and its repository survive configuration
        // changes and are cleared only when the fragment is finally destroyed.
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a BooklistActivity; any other activity makes this cast throw.
        booklistActivity = (BooklistActivity) getActivity();

        binding = UserProfileBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, for example while it is on the back stack, so the
        // binding is dropped to release the view tree; any use of binding after this point fails.
        binding = null;
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);


        setupToolbar();

        // Arguments must be set; a missing UID reads as 0 and a missing LOGIN_KEY reads as null.
        userId = getArguments().getInt("UID");
        loginKey = getArguments().getString("LOGIN_KEY");
        // Called before the observe calls below, because the view model's getters return null
        // until loadProfile has run.
        viewModel.loadProfile(userId, loginKey);

        // Each permission is requested separately, with its own request code.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 694);

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 526);

        //NESTED RECYCLER VIEW FOR BOOKS
        binding.booksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        binding.reviewsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        binding.booksRecyclerView.setAdapter(bookAdapter);
        binding.reviewsRecyclerView.setAdapter(reviewAdapter);
        // The observers follow the view lifecycle, so they stop at onDestroyView, when binding
        // becomes null.
        viewModel.getProfileData().observe(getViewLifecycleOwner(), this::bindProfile);
        viewModel.getPictureData().observe(getViewLifecycleOwner(), pictureResponse -> {

            // null means no photo row is cached for this user yet; Room emits again once
            // PhotoFetchCallback saves one.
            if (pictureResponse != null) {

                Log.d("ProfileFragment", "onCreate: ImageResponse OnChanged " + pictureResponse.getPhoto());
                Glide.with(this)
                        .load(new QueryStrippingGlideUrl(pictureResponse.getPhoto()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .apply(RequestOptions.circleCropTransform())
                        .into(binding.profileCircleImageView);
            }

        });
    }

    private void bindProfile(ProfileResponse response) {
        // A null profile means nothing is cached yet, as happens before the first fetch finishes
        // or when there is no login key; the empty-state texts ask for a connection until a later
        // emission fills them.
        if (response == null) {
            binding.readingProgressEmptyTV.setText(R.string.internet_required);
            binding.bookReviewsEmptyTV.setText(R.string.internet_required);
            binding.badgeIconCardView.setVisibility(View.INVISIBLE);
            binding.readingProgressEmptyTV.setVisibility(View.VISIBLE);
            binding.bookReviewsEmptyTV.setVisibility(View.VISIBLE);
        } else {
            // Profile Image Event
            binding.profileCircleImageView.setOnClickListener(v -> {
                pickImage();
            });

            // getBadge, getBookProgress, getReviews and getWeeklyReport must all be non-null here,
            // because each is dereferenced without a check.
            Glide.with(this)
                    .load(response.getBadge().getIcon())
                    .apply(RequestOptions.circleCropTransform())
                    .into(binding.badgeIconImageView);

            binding.badgeIconCardView.setVisibility(View.VISIBLE);

            // Each list either fills its adapter and hides its empty-state text, or replaces that
            // text with a prompt.
            if (!response.getBookProgress().isEmpty()) {
                binding.readingProgressEmptyTV.setVisibility(View.INVISIBLE);
                bookAdapter.setBooks(response.getBookProgress());
            } else {
                binding.readingProgressEmptyTV.setText(R.string.start_reading_to_show_progress);
                binding.readingProgressEmptyTV.setVisibility(View.VISIBLE);
            }

            if (!response.getReviews().isEmpty()) {
                binding.bookReviewsEmptyTV.setVisibility(View.INVISIBLE);
                reviewAdapter.setReviews(response.getReviews());
            } else {
                binding.bookReviewsEmptyTV.setText(R.string.review_your_first_book_now);
                binding.bookReviewsEmptyTV.setVisibility(View.VISIBLE);
            }
            binding.nameTextView.setText(response.getFullname());
            binding.usernameTextView.setText(response.getUsername());

            binding.lifetimeValueTextView.setText(String.valueOf(response.getLifetimePageReads()));
            binding.todayValueTextView.setText(String.valueOf(response.getTodayPageReads()));
            binding.monthDaysValueTextView.setText(String.valueOf(response.getMonthPageReads()));
            binding.badgeTextView.setText(response.getBadge().getText());

            List<BarEntry> entries = new ArrayList<>();
            List<String> weeks = new ArrayList<>();
            // Bar i gets x = i and that week's progress, and weeks.get(i) holds its label. For
            // example, a report of week 12 with 40 pages and week 13 with 55 pages gives bars (0,
            // 40) and (1, 55), labelled "12" and "13".
            for (int i = 0; i < response.getWeeklyReport().size(); i++) {
                entries.add(new BarEntry(i, response.getWeeklyReport().get(i).getProgress()));
                weeks.add(String.valueOf(response.getWeeklyReport().get(i).getWeekNo()));
            }


            BarDataSet barDataSet = new BarDataSet(entries, "Pages read by week");

            barDataSet.setValueTextColor(Color.rgb(160, 220, 178));
            barDataSet.setDrawValues(false);
            BarData data = new BarData(barDataSet);
            // Bars sit one x unit apart, so a width of 0.9 leaves a gap of 0.1 between neighbours.
            data.setBarWidth(0.9f);

            // Pads the x range by half a bar at each end so the first and last bars are not
            // clipped.
            binding.chart.setFitBars(true);
            binding.chart.getXAxis().setValueFormatter(new UserProfile.LabelFormatter(weeks));

            if (getString(R.string.app_name).equalsIgnoreCase("ELIB eReader")) {
                binding.chart.getXAxis().setTextColor(Color.WHITE);
                binding.chart.getAxisLeft().setTextColor(Color.WHITE);
                binding.chart.getLegend().setTextColor(Color.WHITE);
            }

            binding.chart.getXAxis().setGridColor(Color.LTGRAY);
            binding.chart.getAxisRight().setGridColor(Color.LTGRAY);
            binding.chart.getAxisLeft().setGridColor(Color.LTGRAY);
            binding.chart.getAxisRight().setDrawLabels(false);
            binding.chart.setDescription(null);
            binding.chart.setData(data);
            // notifyDataSetChanged recomputes the axis ranges for the new data, and invalidate
            // redraws the view.
            binding.chart.notifyDataSetChanged();
            binding.chart.invalidate();
            binding.chart.getLegend().setTextColor(Color.GRAY);
            binding.chart.getAxisLeft().setTextColor(Color.GRAY);
            binding.chart.getXAxis().setTextColor(Color.GRAY);
        }
    }

    private void pickImage() {
        // Files go in a MyDir subfolder of the app-specific external directory, which needs no
        // storage permission; mkdirs changes nothing when the folder already exists.
        File sdImageMainDirectory = new File(requireContext().getExternalFilesDir(null)
                + File.separator + "MyDir" + File.separator);
        sdImageMainDirectory.mkdirs();

        String fileName = "img" + System.currentTimeMillis() + ".jpg";

        // The authority must match a FileProvider declared as the package name plus .fileprovider,
        // with a path that covers this file, or getUriForFile throws.
        File file = new File(sdImageMainDirectory, fileName);
        // A content URI of the app's own provider: current Android versions refuse file:// URIs
        // and shared storage paths to camera apps.
        photoUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", file);


        final List<Intent> cameraIntent = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = requireContext().getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            // Each copy names one camera activity explicitly, points EXTRA_OUTPUT at photoUri and
            // grants write access to that URI, which the camera needs in order to store the
            // full-size image there.
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .setType("image/*");
        // The gallery pick is the chooser's main intent and the camera intents are added as extra
        // entries; the result comes back to onActivityResult with request code 2.
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntent.toArray(new Parcelable[cameraIntent.size()]));
        startActivityForResult(chooserIntent, 2);

    }

    private void showAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Appending an empty string turns a null versionName into the text "null"; with
            // versionName 2.1 and versionCode 34, the message reads V 2.1 (34).
            String version = pInfo.versionName + "";
            int verCode = pInfo.versionCode;
            new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                    .setTitle("App Version")
                    .setMessage("V " + version + " " + "(" + verCode + ")")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.mipmap.logo)
                    .show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
