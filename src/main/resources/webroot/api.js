// Shared by userMgmt.html and scopeMgmt.html: calls a route with the admin page's token and shows the answer.
function call(method, path, body) {
    return fetch(path, {
        method: method,
        headers: {'Authorization': 'Bearer ' + sessionStorage.getItem('access_token'), 'Content-Type': 'application/json'},
        body: body === undefined ? undefined : JSON.stringify(body)
    }).then(function (response) {
        return response.json();
    });
}

// Shows an answer's message or error, then lists again with the page's own list().
function show(body) {
    document.getElementById('message').textContent = body.message || body.error;
    list();
}
