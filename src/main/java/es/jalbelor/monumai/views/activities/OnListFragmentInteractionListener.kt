/*
 * Click callbacks that list adapters use to report a tapped notification or news item to their
 * host.
 */
package es.jalbelor.monumai.views.activities

import es.jalbelor.monumai.models.News
import es.jalbelor.monumai.models.Notification

interface OnListFragmentInteractionListener {
  fun onListFragmentInteraction(notification: Notification?)
  fun onListFragmentInteraction(news: News?)
}
