package app.audio.service;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that show and drive AudioService.
 */
public class BaseServiceFragment extends Fragment {
}
