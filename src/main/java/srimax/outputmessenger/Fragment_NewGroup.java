package srimax.outputmessenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import srp.livehelp.R;

public class Fragment_NewGroup extends Fragment {

    public interface MyGroupParticipantListener {
        void participantRemoved(String userid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newgroup, container, false);
    }
}
