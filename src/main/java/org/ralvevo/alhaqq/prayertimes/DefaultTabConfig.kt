/*
 * Tab setup for TabLayoutMediator that sets no text or icon, so tabs appear blank.
 */
package org.ralvevo.alhaqq.prayertimes

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class DefaultTabConfig : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
    }
}
