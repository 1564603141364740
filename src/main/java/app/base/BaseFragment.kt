/*
 * Empty open Fragment base that DailyBargainFragment extends.
 */
package app.base

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
