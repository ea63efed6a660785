/*
 * Runs one prompt through a one-shot query and prints each message the query yields. The CLI path
 * comes from ALNEVIO_CLI or a default relative path. The path is made absolute and put into the
 * session options, which go with the prompt into the query request. The try-with-resources
 * statement closes the query before the client, in reverse order of declaration. The loop drains
 * the query's blocking cursor until it reports the end of the stream, and picks an output format
 * for each message by its runtime type.
 */
import com.alnevio.sdk.AlnevioClient;
import com.alnevio.sdk.AlnevioQuery;
import com.alnevio.sdk.MessageCursor;
import com.alnevio.sdk.OneShotQueryRequest;
import com.alnevio.sdk.SessionOptions;
import com.alnevio.sdk.UserInput;
import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.message.AssistantMessage;
import com.alnevio.sdk.message.ResultMessage;
import com.alnevio.sdk.message.SdkMessage;

import java.nio.file.Paths;

/**
 * Runs one query on the prompt given on the command line and prints every message it reads.
 * The CLI is the stand-in in stubs/ unless ALNEVIO_CLI names another executable.
 */
public final class QueryExample {
    public static void main(String[] args) {
        // Command-line words are joined with single spaces, so the arguments a and b give the
        // prompt "a b". With no arguments a fixed greeting is sent instead.
        String prompt = args.length > 0 ? String.join(" ", args) : "Hello from the example";
        String cli = System.getenv().getOrDefault("ALNEVIO_CLI", "stubs/alnevio-cli");
        // toAbsolutePath resolves a relative ALNEVIO_CLI value against the JVM's current directory
        // at the time the options are built.
        SessionOptions options = SessionOptions.builder()
                .alnevioCliPath(Paths.get(cli).toAbsolutePath())
                .build();
        try (AlnevioClient client = AlnevioClient.builder().auth(Auth.alnevioCli()).build();
             AlnevioQuery query = client.query(OneShotQueryRequest.of(UserInput.text(prompt), options))) {
            MessageCursor messages = query.messages().cursor();
            while (messages.hasNext()) {
                SdkMessage message = messages.next();
                if (message instanceof AssistantMessage) {
                    System.out.println("assistant: " + ((AssistantMessage) message).getText());
                } else if (message instanceof ResultMessage) {
                    ResultMessage result = (ResultMessage) message;
                    // A missing result text prints as an empty string between the outcome and the
                    // parenthesised usage.
                    System.out.println("result: " + result.outcome() + " " + result.result().orElse("")
                            + " (" + result.usage() + ")");
                } else {
                    // Any other message type is printed as its wire type followed by its raw JSON.
                    // When no raw JSON is present, nothing is printed after the colon.
                    System.out.println(message.wireType() + ": " + message.rawJson().orElse(""));
                }
            }
        }
    }
}
