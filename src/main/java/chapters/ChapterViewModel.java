package chapters;

import androidx.lifecycle.ViewModel;

/**
 * The audiobook player's chapter view model; it holds no state yet.
 */
public class ChapterViewModel extends ViewModel {
}
