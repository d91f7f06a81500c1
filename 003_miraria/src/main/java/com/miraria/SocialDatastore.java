/*
 * Keeps per-resource likes and tags on "resources" datastore entities, through one shared
 * instance. liking and disliking read a resource's "likes" list as comma-joined text through
 * Constants.datastoreTransactions, edit it in memory and write it back in the same form.
 * checkLikedResources and fetchTags read every resource entity from Constants.getEntities and
 * build JSON from their list properties.
 */
package com.miraria;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialDatastore {

	//if an object is created, an instance of this class, the singleton is set to a new singleton.
	//if an object already exists, the singleton is set to object.
	private static SocialDatastore social_datastore_singleton;

	private SocialDatastore () {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SocialDatastore getInstance () {
		if (social_datastore_singleton == null) {
			social_datastore_singleton = new SocialDatastore ();
		}
		return social_datastore_singleton;
	}

	protected void liking (String userEmail, String highlightId) {
		String likes = Constants.datastoreTransactions("resources", highlightId, "likes", userEmail, "retrieveList");
		ArrayList<String> likesList = new ArrayList<String> (Arrays.asList(likes.split(",")));

		//add userEmail to likes list to the corresponding highlight
		likesList.add(userEmail);

		// The list's toString gives "[a, b]", and stripping the brackets stores "a, b".
		Constants.datastoreTransactions("resources", highlightId, "likes", likesList.toString().replace("[", "").replace("]", ""), "storeList");


	}

	protected void disliking (String userEmail, String highlightId) throws EntityNotFoundException {

		String likes = Constants.datastoreTransactions("resources", highlightId, "likes", userEmail, "retrieveList");
		ArrayList<String> likesList = new ArrayList<String> (Arrays.asList(likes.split(",")));

		//remove userEmail from likes list to the corresponding highlight
		likesList.remove(userEmail);

		Constants.datastoreTransactions("resources", highlightId, "likes", likesList.toString().replace("[", "").replace("]", ""), "storeList");


	}

	/**
	 * Returns a two-element array. Slot 0 holds each resource's id with its likes array, which is
	 * empty when the property is missing. Slot 1 holds the ids of resources whose likes contain
	 * userEmail.
	 */
	protected JSONArray checkLikedResources (String userEmail) {

		JSONArray jLikes = new JSONArray ();
		JSONArray jLikesPerResourceCollection = new JSONArray ();
		JSONArray jLikesPerCurrentUser = new JSONArray ();
		int index = 0;


		for (Entity e: Constants.getEntities("resources")) {
			JSONObject perResource = new JSONObject ();
			JSONArray jLikesPerResource = new JSONArray ();
			perResource.put("id", e.getKey().getName());

			if (e.getProperty("likes") != null) {
				// The stored property is cast to an ArrayList and serialized with Gson so it can
				// be parsed into a JSONArray.
				String arrayList_Users = new Gson().toJson((ArrayList<String>) e.getProperty("likes"));
				jLikesPerResource = new JSONArray (arrayList_Users);

				if (((ArrayList<String>) (e.getProperty("likes"))).contains(userEmail)) {
					jLikesPerCurrentUser.put(e.getKey().getName());
				}
			}

			perResource.put("likes", jLikesPerResource);

			jLikesPerResourceCollection.put(index, perResource);
			index++;
		}

		jLikes.put(0, jLikesPerResourceCollection);
		jLikes.put(1, jLikesPerCurrentUser);

		return jLikes;
	}

	/**
	 * Each resource becomes {id, tags}, where tags lists every non-null property whose name
	 * contains "@" as a {name, values} entry.
	 */
	protected JSONArray fetchTags() {

		JSONArray responseJSON_ = new JSONArray();

		for(Entity e : Constants.getEntities("resources")) {
			// Reset for each entity, so every resource's tags start at position 0.
			int index = 0;
			JSONObject ob_ = new JSONObject();
			JSONArray tags_ = new JSONArray();
			ob_.put("id", e.getKey().getName());

			Map<String, Object> properties = e.getProperties();

			if (properties != null && properties.size() > 0) {
				for (Object key: properties.keySet()) {
					if (((String) key).contains("@") && properties.get(key) != null) {
						JSONObject data_ = new JSONObject();
						data_.put("name", key);
						String arrayList_Tags = new Gson ().toJson((ArrayList<String>) properties.get(key));
						JSONArray values = new JSONArray (arrayList_Tags);
						data_.put("values", values);

						tags_.put(index, data_);
						index ++;
					}
				}
			}
			ob_.put("tags", tags_);
			responseJSON_.put(ob_);
		}

		return responseJSON_;
	}
}
