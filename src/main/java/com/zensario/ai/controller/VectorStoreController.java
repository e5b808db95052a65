/*
 * Administers vector stores that pair a book with an embedding model. It lists them, offers
 * unattached ones to an assistant, builds or rebuilds them as background work, deletes them
 * together with their storage directory, and reads back one chapter's stored vectors. Building
 * goes through CreateVectorStoreWork submitted to WorkManager, so embed and updateEmbed return the
 * submission result rather than the store. Stored vectors are JSON files under the DB_DIR
 * preference, located by VectorStore.storagePath.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.CreateVectorStoreWork;
import com.zensario.ai.chatbot.VectorStore;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProvider;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;
import com.zensario.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class VectorStoreController extends BaseController {

	private static final Logger logger = Logger.getLogger(VectorStoreController.class.getName());

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		// The page needs AI enabled; otherwise even admins get 401.
		if (!Preference.ENABLE_AI.configured()) {
			throw ErrorType.ERROR_401.newException();
		}
		JsonObject result = new JsonObject();
		// The books key holds the list of all vector stores as returned by all().
		result.putValue("books", all());
		result.putArray("embedders", array -> {
			for (AIModel model : ModelQueries.findAll(AIModel.class)) {
				// Only models whose type is an embedder are offered, each labelled with the
				// provider name and the model name joined by a slash.
				if (model.getType().isEmbedder()) {
					array.addObject(json -> {
						json.putString("value", model.getId());
						AIProvider provider = model.getProvider();
						json.putString("name", String.format("%s/%s", provider.getName(), model.getModelName()));
					});
				}
			}
		});
		return new ViewResult("VectorStore", result);
	}

	@Transactional
	@AccessControl2(roles = Role.ADMIN)
	public void remove(User user, VectorStore store) {
		try {
			File storageDir;
			// The directory is deleted only when the store has one on disk, and its parent goes
			// too once nothing else remains in it; the database record is deleted in either case.
			if ((storageDir = store.getDirectory()) != null && storageDir.exists()) {
				File dbDir = storageDir.getParentFile();
				FileUtils.deleteDirectory(storageDir);
				if (FileUtils.isEmptyDirectory(dbDir)) {
					Files.delete(dbDir.toPath());
				}
				logger.info("vector_store_dir(" + storageDir.getAbsolutePath() + ")_removed_by_" + user);
			}
			store.delete();
			logger.info("vector_store(" + store + ")_removed_by_" + user);
		} catch (Throwable err) {
			// Checked IO errors leave the method unwrapped through rethrow.
			throw rethrow(err);
		}
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray all() {
		return JsonConverter.toJsonArray(ModelQueries.findAll(VectorStore.class));
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray getSelectables(AIAssistant assistant) {
		// Stores already mapped to the assistant through ASSISTANT_VS are left out, so only
		// unattached stores are offered.
		Set<String> storeIds = Mapping.getTargetIds(MappingType.ASSISTANT_VS, assistant);
		return JsonConverter.toJsonArray(ModelQueries.findAll(VectorStore.class).stream()
				.filter(store -> !storeIds.contains(store.getId())).collect(Collectors.toList()));
	}

	@AccessControl2(roles = Role.ADMIN, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public JsonObject embed(User user, Book book, AIModel model) {
		// An existing store for the same book and model gets ALREADY_ADDED instead of a second
		// build.
		if (VectorStore.find(book, model) != null) {
			throw ErrorType.ALREADY_ADDED.newException();
		}
		CreateVectorStoreWork work = new CreateVectorStoreWork(user, book, model);
		return WorkManager.instance.submit(work);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject updateEmbed(User user, VectorStore store) {
		CreateVectorStoreWork work = new CreateVectorStoreWork(user, store);
		return WorkManager.instance.submit(work);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray get(Chapter chapter) {
		Book book = chapter.getBook();
		List<VectorStore> stores = ModelQueries.findAll(VectorStore.class,
				condition -> condition.addEqual("R_BOOK_ID", book.getId()));
		JsonArray array = new JsonArray();
		for (VectorStore store : stores) {
			AIModel model = store.getModel();
			// Each store of the chapter's book has its own per-chapter file; stores with no file
			// for this chapter are skipped rather than causing a failure.
			File file = Preference.DB_DIR.getFile(VectorStore.storagePath(model, book, chapter));
			if (file.exists()) {
				JsonArray values = new JsonParser(file).parseArray();
				array.addObject(json -> {
					json.putString("model", model.getModelName());
					json.putValue("values", values);
				});
			}
		}
		return array;
	}

	// rethrows any throwable, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because T is erased, the cast does nothing at runtime, and the call site infers T as
		// RuntimeException so it needs no throws clause; the RuntimeException return type lets
		// callers write throw rethrow(err).
		throw (T) thrown;
	}
}
