package viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.database.AudioBookRepository;

/**
 * Serves both as the view model and as its own ViewModelProvider.Factory. create() builds a new
 * instance that carries the credentials stored on this one.
 */
public class BookListViewModel extends AndroidViewModel implements ViewModelProvider.Factory {

    private final AudioBookRepository repository;
    private final LiveData books;
    private String pendingQuery;
    private String schoolCode, userName, domain, authToken;
    private final Context context = getApplication();

    public BookListViewModel(@NonNull Application application) {
        super(application);
        repository = new AudioBookRepository(application);
        books = repository.getLiveData(userName);
    }

    /**
     * Runs a new query for the given userName on every call instead of returning the books field.
     */
    public LiveData getBooks(String userName){
        if(books == null){
            repository.getLiveData(userName);
        }
        return repository.getLiveData(userName);

    }
    public String getBookField(String field){
        if(pendingQuery == null){
            repository.getChapterId(field);
        }
        return repository.getChapterId(field);
    }
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Passes the stored credentials on; an instance built with the one-argument constructor
        // hands over nulls.
        return (T) new BookListViewModel(getApplication(), schoolCode, userName, domain, authToken);
    }

    public void updateProgress(int progress, int highlight, int bookId){
        repository.updatePosition(progress, highlight , bookId);
    }


    /**
     * Stores the credentials so that create() can pass them to the instances it makes.
     */
    public BookListViewModel(@NonNull Application application, String schoolCode, String userName, String domain, String authToken) {
        super(application);
        repository = new AudioBookRepository(application, schoolCode, userName, domain, authToken);
        this.schoolCode = schoolCode;
        this.userName = userName;
        this.domain = domain;
        this.authToken = authToken;
        books = repository.getLiveData(userName);
    }
}
