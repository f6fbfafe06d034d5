/*
 * Shows a dialog grid of sticker image URLs for one category, which is passed in the fragment
 * arguments. Once the view exists, getStickers posts a Volley JSON request to the sticker web
 * service, with the host taken from shared preferences. On success, parseResponse fills only the
 * array of the requested category and binds it to a StickerChooserAdapter in a five-column grid.
 * The request is tagged with the fragment so onDestroyView can cancel it and stop the queue. The
 * category string must exactly match one of seven labels, or no adapter is created.
 */
package com.example.utility.galleryapp.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.adapter.StickerChooserAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stickers extends DialogFragment {


    /**
     * Assigned only in parseResponse, and only when stickersCategory matches one of the seven
     * labels; until then it is null.
     */
    public StickerChooserAdapter adapter;
    private RecyclerView stickerView;
    private ProgressBar stickersLoadBar;
    /**
     * Its host part is swapped for the saved server_host preference in getStickers before the
     * request is built.
     */
    private String stickerService = "http://203.0.113.10/~example/stickers/webservice.php";
    /**
     * Read in onCreate and compared by exact, case-sensitive equals in parseResponse, so a label
     * such as "Hats & Heads" must match character for character.
     */
    private String stickersCategory;
    /**
     * One array per category; parseResponse sizes all seven from the response but fills only the
     * one matching stickersCategory, leaving null entries in the rest.
     */
    private String[] mouths, hats, glasses, hairs, faces, moustaches, others;
    /**
     * Created anew on each getStickers call; onDestroyView cancels its requests and stops it.
     */
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null and carry this key; a null category would make every
        // equals call in parseResponse throw.
        stickersCategory = getArguments().getString("sticker_category");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches the layout to container whenever container is
        // non-null.
        return inflater.inflate(R.layout.dialog_fragment_stickers, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeView(view);
        // The views must be looked up first, because getStickers shows the progress bar and the
        // response later fills the RecyclerView.
        getStickers();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels by the tag set in getStickers, so no listener runs after the view is gone; stop
        // then halts the queue's dispatcher threads.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    private void initializeView(View view) {
        stickerView = (RecyclerView) view.findViewById(R.id.stickers_view);
        stickersLoadBar = (ProgressBar) view.findViewById(R.id.stickers_load_bar);
    }

    /**
     * This method will build a JsonObjectRequest to get a list of json data of stickers from Server
     * and then execute this JsonObjectRequest by adding it to RequestQueue.
     */
    private void getStickers() {
        stickersLoadBar.setVisibility(View.VISIBLE);
        // The body carries only action=getAllCategories; the server returns every category and the
        // client keeps one in parseResponse.
        Map jsonParams = new HashMap();
        jsonParams.put("action", "getAllCategories");
        // Replaces the default host literal with the server_host preference, whose fallback is
        // that same literal, so the URL is unchanged when no host is saved.
        stickerService = stickerService.replace("203.0.113.10", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("server_host", "203.0.113.10"));
        // Volley delivers both listeners on the main thread, which lets them change views
        // directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, stickerService, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                stickersLoadBar.setVisibility(View.GONE);
                parseResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stickersLoadBar.setVisibility(View.GONE);
                error.printStackTrace();
                Toast.makeText(getActivity(), "There was an error while getting stickers from server", Toast.LENGTH_SHORT).show();

            }
        });
        requestQueue = Volley.newRequestQueue(getActivity());
        // Timeout of 12500 ms, zero retries and backoff multiplier 0, so a slow server gets one
        // attempt that reaches the error listener after about 12.5 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(12500, 0, 0.0F));
        // This tag is what cancelAll(this) in onDestroyView matches.
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * This method will parse response coming from server and holds a string array with all
     * stickers as per category
     * @param response This param is response coming from server as result of service being executed
     *                 successfully.
     */
    private void parseResponse(JSONObject response) {
        // Without a Categories key, no array is created, and the adapter below is built with a
        // null array.
        if (response.has("Categories")) {
            try {
                JSONObject catObj = response.getJSONObject("Categories");
                JSONArray mouthsAr, hatsAr, glassesAr, facesAr, hairsAr, moustachesAr, othersAr;
                // getJSONArray throws on a missing key, so all seven keys must be present or the
                // catch skips filling anything. The moustache list is read from the key
                // "mustaches" but is chosen by the label "Moustaches".
                mouthsAr = catObj.getJSONArray("mouths");
                facesAr = catObj.getJSONArray("faces");
                glassesAr = catObj.getJSONArray("glasses");
                moustachesAr = catObj.getJSONArray("mustaches");
                hairsAr = catObj.getJSONArray("hairs");
                hatsAr = catObj.getJSONArray("hats");
                othersAr = catObj.getJSONArray("others");

                mouths = new String[mouthsAr.length()];
                faces = new String[facesAr.length()];
                glasses = new String[glassesAr.length()];
                moustaches = new String[moustachesAr.length()];
                hairs = new String[hairsAr.length()];
                hats = new String[hatsAr.length()];
                others = new String[othersAr.length()];


                // Each branch copies one JSON array into its String array; the label "Hats &
                // Heads" maps to the hats key.
                if (stickersCategory.equals("Mouths")) {
                    for (int i = 0; i < mouthsAr.length(); i++) {
                        mouths[i] = mouthsAr.getString(i);
                        if (mouths[i].contains("https")) {
                            mouths[i] = mouths[i].replace("https", "http");
                        }
                    }
                } else if (stickersCategory.equals("Faces")) {
                    for (int i = 0; i < facesAr.length(); i++) {
                        faces[i] = facesAr.getString(i);
                        if (faces[i].contains("https")) {
                            faces[i] = faces[i].replace("https", "http");
                        }
                    }
                } else if (stickersCategory.equals("Glasses")) {
                    for (int i = 0; i < glassesAr.length(); i++) {
                        glasses[i] = glassesAr.getString(i);
                        if (glasses[i].contains("https")) {
                            glasses[i] = glasses[i].replace("https", "http");
                        }
                    }
                } else if (stickersCategory.equals("Moustaches")) {
                    for (int i = 0; i < moustachesAr.length(); i++) {
                        moustaches[i] = moustachesAr.getString(i);
                        if (moustaches[i].contains("https")) {
                            moustaches[i] = moustaches[i].replace("https", "http");
                        }
                    }
                } else if (stickersCategory.equals("Hairs")) {
                    for (int i = 0; i < hairsAr.length(); i++) {
                        hairs[i] = hairsAr.getString(i);
                        if (hairs[i].contains("https")) {
                            hairs[i] = hairs[i].replace("https", "http");
                        }
                    }
                } else if (stickersCategory.equals("Hats & Heads")) {
                    for (int i = 0; i < hatsAr.length(); i++) {
                        hats[i] = hatsAr.getString(i);
                        if (hats[i].contains("https")) {
                            hats[i] = hats[i].replace("https", "http");
                        }
                    }
                } else if (stickersCategory.equals("Others")) {
                    for (int i = 0; i < othersAr.length(); i++) {
                        others[i] = othersAr.getString(i);
                        if (others[i].contains("https")) {
                            others[i] = others[i].replace("https", "http");
                        }
                    }
                }
            } catch (JSONException e) {
                // The error is only printed, so the arrays may be partly filled and the adapter
                // below is still built from them.
                e.printStackTrace();
            }
        }


        // This second chain picks the same array that the first chain filled, with an identical
        // label-to-array mapping.
        if (stickersCategory.equals("Mouths")) {
            adapter = new StickerChooserAdapter(getActivity(), mouths, Stickers.this);
        } else if (stickersCategory.equals("Faces")) {
            adapter = new StickerChooserAdapter(getActivity(), faces, Stickers.this);
        } else if (stickersCategory.equals("Glasses")) {
            adapter = new StickerChooserAdapter(getActivity(), glasses, Stickers.this);
        } else if (stickersCategory.equals("Moustaches")) {
            adapter = new StickerChooserAdapter(getActivity(), moustaches, Stickers.this);
        } else if (stickersCategory.equals("Hairs")) {
            adapter = new StickerChooserAdapter(getActivity(), hairs, Stickers.this);
        } else if (stickersCategory.equals("Hats & Heads")) {
            adapter = new StickerChooserAdapter(getActivity(), hats, Stickers.this);
        } else if (stickersCategory.equals("Others")) {
            adapter = new StickerChooserAdapter(getActivity(), others, Stickers.this);
        }

        // Five stickers per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 5);
        stickerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that its own size does not change with the adapter's contents.
        stickerView.setHasFixedSize(true);
        stickerView.setAdapter(adapter);
    }

    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected() && ni.isAvailable();
    }
}
