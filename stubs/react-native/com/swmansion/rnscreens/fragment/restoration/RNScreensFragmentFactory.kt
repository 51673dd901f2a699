// Stand-in for react-native-screens (stubs/): the fragment factory set before the activity
// restores its fragments; it makes them as the default factory does.
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
