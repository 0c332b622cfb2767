/*
 * STAND-IN for the shop's HTTPS gateway, which can't be had here: not the real service. It answers
 * the operations that the app posts to <address>/Generated/gatewaySVC.svc/json/<Operation> from the
 * shops, payment codes and sales read at start from stubs/gateway.json, held in memory and changed
 * when a payment or cancellation is confirmed.
 * As a program: mvn test-compile exec:java (https://localhost:8443); tests start it on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStub {
    private static final String CAMINHO = "/Generated/gatewaySVC.svc/json/";

    private final JSONObject dados;
    private final HttpsServer servidor;

    /** Listens on localhost:porta (0 for a free port), with the key in the PKCS12 file chaves. */
    public GatewayStub(int porta, String arquivoDados, String chaves) throws Exception {
        dados = new JSONObject(new String(Files.readAllBytes(Paths.get(arquivoDados)), StandardCharsets.UTF_8));
        char[] senha = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(chaves)) {
            keyStore.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext(CAMINHO, this::atender);
        servidor.start();
    }

    public static void main(String[] args) throws Exception {
        new GatewayStub(8443, "stubs/gateway.json", "target/tls/server.p12");
        System.out.println("Gateway stand-in on https://localhost:8443 (Ctrl+C stops it)");
    }

    public String getEndereco() {
        return "https://localhost:" + servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange troca) throws IOException {
        String operacao = troca.getRequestURI().getPath().substring(CAMINHO.length());
        byte[] corpo = responder(operacao, new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(200, corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    /** The answer to one operation, as the JSON text that goes out; every answer has "Errors". */
    public synchronized String responder(String operacao, String pedidoJson) {
        JSONObject resposta = new JSONObject();
        try {
            resposta.put("Errors", new JSONArray());
            JSONObject pedido = new JSONObject(pedidoJson);
            if (operacao.equals("InicializarPOS")) {
                JSONObject loja = busca(dados.getJSONArray("Lojas"), "Codigo", pedido.optString("Codigo"));
                if (loja == null) {
                    return erro(resposta, "Estabelecimento não encontrado.");
                }
                resposta.put("Chave", loja.getString("Chave")).put("Usuario", loja.getString("Usuario"))
                        .put("Senha", loja.getString("Senha"));
                return resposta.toString();
            }
            JSONObject loja = busca(dados.getJSONArray("Lojas"), "Chave", pedido.optString("Chave"));
            if (loja == null) {
                return erro(resposta, "Chave inválida.");
            }
            String codigoLoja = loja.getString("Codigo");
            String id = pedido.optString("TransacaoID");
            switch (operacao) {
                case "ConsultarTransacoesPOS":
                    JSONObject codigo = daLoja(busca(dados.getJSONArray("Codigos"), "Codigo", pedido.optString("Codigo")), codigoLoja);
                    if (codigo == null) {
                        return erro(resposta, "Código de pagamento não encontrado.");
                    }
                    JSONArray itens = new JSONArray();
                    JSONArray todos = codigo.getJSONArray("Itens");
                    for (int i = 0; i < todos.length(); i++) {
                        if (!todos.getJSONObject(i).getJSONObject("Transacao").optBoolean("Pago")) {
                            itens.put(todos.getJSONObject(i));
                        }
                    }
                    resposta.put("Itens", itens).put("Notas", codigo.optString("Notas"));
                    JSONObject venda = daLoja(busca(dados.getJSONArray("Vendas"), "ID", codigo.optString("Venda")), codigoLoja);
                    if (venda != null && busca(venda.getJSONArray("Transacoes"), "CancelamentoPendente", "true") != null) {
                        resposta.put("Cancelamento", true).put("DetalhesVenda", detalhes(venda));
                    }
                    return resposta.toString();
                case "ObterDadosTransacaoPorLink":
                    JSONObject vendaLink = daLoja(busca(dados.getJSONArray("Vendas"), "ID", id), codigoLoja);
                    JSONObject item = item(id, codigoLoja);
                    if (vendaLink != null) {
                        resposta.put("DetalhesVenda", detalhes(vendaLink));
                    } else if (item != null) {
                        resposta.put("Transacao", item);
                    } else {
                        return erro(resposta, "Transação não encontrada.");
                    }
                    return resposta.toString();
                case "ConfirmarPagamentoPOS":
                case "ConfirmarCancelamentoPOS":
                    return confirmar(operacao.equals("ConfirmarCancelamentoPOS"), id, codigoLoja,
                            new JSONObject(pedido.getString("RetornoPOS")), resposta);
                default:
                    return erro(resposta, "Operação desconhecida: " + operacao);
            }
        } catch (JSONException | ParseException e) {
            return erro(resposta, "Requisição inválida: " + e.getMessage());
        }
    }

    /**
     * A payment marks the code's transaction paid, or every pending instalment of the sale whose
     * transaction it names; a cancellation ends that transaction's pending cancellation.
     */
    private String confirmar(boolean cancelamento, String id, String codigoLoja, JSONObject retorno, JSONObject resposta)
            throws JSONException, ParseException {
        JSONObject transacaoVenda = null;
        JSONArray transacoes = new JSONArray();
        JSONArray vendas = dados.getJSONArray("Vendas");
        for (int i = 0; i < vendas.length() && transacaoVenda == null; i++) {
            if (codigoLoja.equals(vendas.getJSONObject(i).getString("Loja"))) {
                transacoes = vendas.getJSONObject(i).getJSONArray("Transacoes");
                transacaoVenda = busca(transacoes, "TransacaoID", id);
            }
        }
        if (cancelamento) {
            if (transacaoVenda == null || !transacaoVenda.optBoolean("CancelamentoPendente")) {
                return erro(resposta, "Nenhum cancelamento pendente para a transação.");
            }
            transacaoVenda.put("CancelamentoPendente", false);
            JSONArray parcelas = transacaoVenda.getJSONArray("Parcelas");
            for (int j = 0; j < parcelas.length(); j++) {
                parcelas.getJSONObject(j).put("Status", "Cancelado");
            }
            return resposta.toString();
        }
        JSONObject item = item(id, codigoLoja);
        if (item != null) {
            registrar(item.put("Pago", true), retorno);
        } else if (transacaoVenda != null) {
            for (int i = 0; i < transacoes.length(); i++) {
                JSONArray parcelas = transacoes.getJSONObject(i).getJSONArray("Parcelas");
                for (int j = 0; j < parcelas.length(); j++) {
                    if (parcelas.getJSONObject(j).getString("Status").equals("Pendente")) {
                        parcelas.getJSONObject(j).put("Status", "Pago");
                    }
                }
            }
            registrar(transacaoVenda, retorno);
        } else {
            return erro(resposta, "Transação não encontrada.");
        }
        return resposta.toString();
    }

    /** Keeps the terminal's NSU and date (RetornoPOS as GsurfSC3Transaction.toJsonString writes it). */
    private static void registrar(JSONObject transacao, JSONObject retorno) throws JSONException, ParseException {
        long data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(retorno.getString("date")).getTime();
        transacao.put("NsuHost", retorno.getString("docNumber")).put("DataPagamento", "/Date(" + data + "-0300)/")
                .put("RetornoPOS", retorno);
    }

    /** The sale as the app reads it, with its totals, colours and actions worked out. */
    private static JSONObject detalhes(JSONObject venda) throws JSONException {
        JSONObject detalhes = new JSONObject(venda.toString());
        JSONArray transacoes = detalhes.getJSONArray("Transacoes");
        JSONArray acoes = new JSONArray();
        double pendente = 0;
        for (int i = 0; i < transacoes.length(); i++) {
            JSONObject transacao = transacoes.getJSONObject(i);
            JSONArray parcelas = transacao.getJSONArray("Parcelas");
            double total = 0;
            boolean temPendente = false;
            for (int j = 0; j < parcelas.length(); j++) {
                JSONObject parcela = parcelas.getJSONObject(j);
                String status = parcela.getString("Status");
                parcela.put("NumeroParcela", j + 1)
                        .put("CorStatus", status.equals("Pago") ? "green" : status.equals("Pendente") ? "orange" : "red");
                total += parcela.getDouble("Valor");
                if (status.equals("Pendente")) {
                    pendente += parcela.getDouble("Valor");
                    temPendente = true;
                }
            }
            transacao.put("NumeroParcelas", parcelas.length()).put("ValorTransacao", total);
            if (temPendente) {
                acoes.put(new JSONObject().put("TransacaoID", transacao.getString("TransacaoID")));
            }
        }
        return detalhes.put("ValorPendente", pendente).put("Acoes", acoes);
    }

    /** The "Transacao" of a payment code item of that shop whose ID is id, or null. */
    private JSONObject item(String id, String codigoLoja) throws JSONException {
        JSONArray codigos = dados.getJSONArray("Codigos");
        for (int i = 0; i < codigos.length(); i++) {
            JSONArray itens = codigos.getJSONObject(i).getJSONArray("Itens");
            for (int j = 0; j < itens.length(); j++) {
                JSONObject transacao = itens.getJSONObject(j).getJSONObject("Transacao");
                if (id.equals(transacao.getString("ID")) && codigoLoja.equals(codigos.getJSONObject(i).getString("Loja"))) {
                    return transacao;
                }
            }
        }
        return null;
    }

    private static JSONObject daLoja(JSONObject objeto, String codigoLoja) {
        return objeto != null && codigoLoja.equals(objeto.optString("Loja")) ? objeto : null;
    }

    private static JSONObject busca(JSONArray lista, String campo, String valor) throws JSONException {
        for (int i = 0; i < lista.length(); i++) {
            if (lista.getJSONObject(i).optString(campo).equals(valor)) {
                return lista.getJSONObject(i);
            }
        }
        return null;
    }

    private static String erro(JSONObject resposta, String descricao) {
        try {
            resposta.put("Errors", new JSONArray().put(new JSONObject().put("Description", descricao)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return resposta.toString();
    }
}
