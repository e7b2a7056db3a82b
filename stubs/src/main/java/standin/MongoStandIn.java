package standin;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The MongoDB stand-in for running the example on machines without MongoDB. It starts
 * mongo-java-server with its memory backend on 127.0.0.1, loads into it every file
 * {@code <database>.<collection>.json} of a folder (a JSON array of documents in MongoDB's JSON),
 * and runs until stopped. Arguments: {@code <data folder> [port]}, the port 27017 when none.
 */
public class MongoStandIn
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);

        try (MongoClient client = new MongoClient("127.0.0.1", port))
        {
            for (File file : new File(args[0]).listFiles((dir, name) -> name.endsWith(".json")))
            {
                String name = file.getName().substring(0, file.getName().length() - ".json".length());
                int dot = name.indexOf('.');
                DBCollection collection = client.getDB(name.substring(0, dot)).getCollection(name.substring(dot + 1));
                String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                List<?> documents = (List<?>) BasicDBObject.parse("{\"documents\": " + json + "}").get("documents");
                for (Object document : documents)
                {
                    collection.insert((DBObject) document);
                }
                System.out.println("Loaded " + documents.size() + " documents into " + name);
            }
        }

        System.out.println("MongoDB stand-in listening on mongodb://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
