-- Tables of a site's SQL Server that SMCI reads (see TdsServer.java beside this file).
CREATE TABLE Dispositivos (Nodo INT, Lazo INT, Numero INT, MacroGrupo INT, Estado INT,
    Etiqueta NVARCHAR(100), FallaTipo NVARCHAR(100), UltimoEvento NVARCHAR(17));
CREATE TABLE NodosFallas (Nodo INT, FallaTipo NVARCHAR(100), UltimoEvento NVARCHAR(17));
CREATE TABLE Historico (MacroGrupo INT, Nodo INT, Lazo INT, Numero INT, Evento INT, Fecha INT,
    Descripcion NVARCHAR(200), Dia NVARCHAR(30));
