/*
 * Binds the views of the activity_main layout to typed fields so callers can reach them without
 * repeated lookups. Both inflate overloads inflate the layout unattached, optionally add it to the
 * parent, then pass the root to bind. bind looks up each required child by ID and returns a
 * binding only if all are found; otherwise it throws, naming the first missing ID.
 */
package com.valnelia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valnelia.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final LinearLayout homeShell;

  @NonNull
  public final FragmentContainerView homeTabHost;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final FrameLayout routeSurface;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull BottomNavigationView bottomNavigation, @NonNull LinearLayout homeShell,
      @NonNull FragmentContainerView homeTabHost, @NonNull FrameLayout root,
      @NonNull FrameLayout routeSurface) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.homeShell = homeShell;
    this.homeTabHost = homeTabHost;
    this.root = root;
    this.routeSurface = routeSurface;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false always returns the layout's own root, which bind
    // expects; attaching is then done by hand.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its ID to report it below.
    int id;
    // Each lookup sets id before searching, so after a break, id still holds the ID that failed.
    missingId: {
      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.home_shell;
      LinearLayout homeShell = ViewBindings.findChildViewById(rootView, id);
      if (homeShell == null) {
        break missingId;
      }

      id = R.id.home_tab_host;
      FragmentContainerView homeTabHost = ViewBindings.findChildViewById(rootView, id);
      if (homeTabHost == null) {
        break missingId;
      }

      // The root view itself carries the root ID, so it is cast rather than searched for, and the
      // same object fills both rootView and root.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.route_surface;
      FrameLayout routeSurface = ViewBindings.findChildViewById(rootView, id);
      if (routeSurface == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, bottomNavigation, homeShell,
          homeTabHost, root, routeSurface);
    }
    // getResourceName gives the full name, e.g. a missing home_shell reports
    // "com.valnelia.app:id/home_shell".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
