/*
 * Pages through a list of encrypted PDF files, one fragment per file. Each file is decrypted when
 * its fragment is created, and the decrypted file's path goes to a PdfFileFragment.
 * FragmentStatePagerAdapter calls getItem only when it has no saved fragment for a position.
 * instantiateItem records whichever fragment comes back, so getFragment returns the live fragment
 * for any position the pager holds. destroyItem drops the position from that map before the base
 * class removes the fragment.
 */
package reader.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.epub.Decryptor;
import app.reader.page.PdfFileFragment;
import com.bramelia.android.login.Models.Account;

import java.io.File;
import java.util.ArrayList;

public class PdfPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Set to the file count each time getItem runs; it is 0 until the first page is created.
     */
    public int count;
    SparseArray<Fragment> fragments = new SparseArray<>();

    ArrayList files;
    /**
     * Holds the path from the latest getItem call; it is overwritten on every call.
     */
    String path;
    Context context;
    String decryptKey;
    Account account;

    public PdfPagerAdapter(FragmentManager fm, ArrayList files, Context context, String decryptKey, Account account) {
        super(fm);
        this.files = files;
        this.context = context;
        this.decryptKey = decryptKey;
        this.account = account;
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Fragment getItem(int i) {
        Log.d("PdfFragmentAdapter.java", "getItem function activated");
        count = files.size();

        File f = (File) files.get(i);
        // If decryption throws, the fragment is given the page's own file, which the viewer fails
        // to open, so it shows no page rather than another one.
        try {
            path = Decryptor.decryptFile(context, f, decryptKey, account.sessionKey).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            path = f.getAbsolutePath();
        }

        PdfFileFragment pdfFragment = PdfFileFragment.newInstance(path);
        fragments.put(i, pdfFragment);

        return pdfFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

}
