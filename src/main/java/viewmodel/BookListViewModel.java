/*
 * Gives a screen access to audiobook data held by AudioBookRepository: a LiveData for a book id, a
 * chapter id, and saving of the playback position. It also acts as its own
 * ViewModelProvider.Factory. A model built with the five-argument constructor can be passed as a
 * factory. Its create returns a new model with the same display name, book id, token and
 * signature, whatever class is requested.
 */
package viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.database.AudioBookRepository;

public class BookListViewModel extends AndroidViewModel implements ViewModelProvider.Factory {

    private final AudioBookRepository repository;
    private final LiveData books;
    private String pendingQuery;
    private String displayName, bookId, accessToken, apiSignature;
    /**
     * Field initializers run after super(application), so getApplication already returns the
     * application here.
     */
    private final Context context = getApplication();

    public BookListViewModel(@NonNull Application application) {
        super(application);
        repository = new AudioBookRepository(application);
        // bookId has not been assigned at this point, so this query runs with a null id.
        books = repository.getLiveData(bookId);
    }

    /**
     * Runs a new query for the given bookId on every call instead of returning the books field.
     */
    public LiveData getBooks(String bookId){
        if(books == null){
            repository.getLiveData(bookId);
        }
        return repository.getLiveData(bookId);

    }
    public String getChapterId(String bookId){
        if(pendingQuery == null){
            repository.getChapterId(bookId);
        }
        return repository.getChapterId(bookId);
    }
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new BookListViewModel(getApplication(), displayName, bookId, accessToken, apiSignature);
    }

    public void updateProgress(int totalDuration, int currentPosition, int primaryKey){
        // The total duration, current position and row key go to the repository unchanged.
        repository.updatePosition(totalDuration, currentPosition , primaryKey);
    }


    public BookListViewModel(@NonNull Application application, String displayName, String bookId, String accessToken, String apiSignature) {
        super(application);
        repository = new AudioBookRepository(application, displayName, bookId, accessToken, apiSignature);
        this.displayName = displayName;
        this.bookId = bookId;
        this.accessToken = accessToken;
        this.apiSignature = apiSignature;
        books = repository.getLiveData(bookId);
    }
}
